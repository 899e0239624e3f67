/*
 * Exposes three JSON endpoints that pass the posted body map unchanged to LogService and return
 * the matching access, attachment or export log rows as the response body. Each handler runs only
 * when its @PreAuthorize expression, which requires both isRoleAdmin() and isAllowIp(), evaluates
 * true.
 */
package renlanor.log.web;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("**/**/log/**/")
public class LogController {

	@Inject
	LogService logService;

	@PreAuthorize("isRoleAdmin() and isAllowIp()")
	@RequestMapping("findListAccessLog.do")
	public @ResponseBody Object findListAccessLogByPaging(@RequestBody Map param) {
		return logService.findListAccessLog(param);
	}

	@PreAuthorize("isRoleAdmin() and isAllowIp()")
	@RequestMapping("findListAttachmentLog.do")
	public @ResponseBody List findListAttachmentLog(@RequestBody Map param) {
		return logService.findListAttachmentLog(param);
	}

	@PreAuthorize("isRoleAdmin() and isAllowIp()")
	@RequestMapping("findListExport.do")
	public @ResponseBody List findListExportLog(@RequestBody Map param) {
		return logService.findListExport(param);
	}


}
