/*
 * Runs the three read queries for access, attachment and export logs in the MyBatis "log"
 * namespace, passing the caller's map unchanged and returning each row as a column-to-value map.
 * It injects the SqlSession by type, unlike AccessService's named noLoggingSqlSession.
 */
package renlanor.log.web;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.ibatis.session.SqlSession;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class LogService {

	@Inject
	private SqlSession sqlSession;
	
	public List<Map<String, Object>> findListAccessLog(Map<String, Object> param) {
		return sqlSession.selectList("log.findListAccessLog", param);
	}

	public List<Map<String,Object>> findListAttachmentLog(Map<String,Object> param){
		return sqlSession.selectList("log.findListAttachmentLog",param);
	}

	public List<Map<String,Object>> findListExport(Map<String,Object> param){
		return sqlSession.selectList("log.findListExportLog",param);
	}
}
