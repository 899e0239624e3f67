/*
 * Builds access-log records for controller calls and writes access, attachment and export log rows
 * through the MyBatis SqlSession bean named noLoggingSqlSession. makeParameter collects the row's
 * values into one map from the request, the handler method, the ILogAuth bean and the MDC. Timing
 * values come from request attributes named by AccessLogInterceptor constants. The log id reuses
 * the uuid part of the MDC execution id when one is set.
 */
package renlanor.log.web;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.apache.ibatis.session.SqlSession;
import org.slf4j.MDC;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.method.HandlerMethod;

import renlanor.log.spring.accesslog.AccessLogInterceptor;

@Service
@Transactional
public class AccessService {

	@Inject
    @Resource(name = "noLoggingSqlSession")
	private SqlSession sqlSession;
	
	@Inject
	private ILogAuth auth; 
	
	private final String namespace = "logging-access.";
	
	private final String defaultTenancy = "EMRO";
	
	/**
	 * When called through the Spring proxy with async support enabled, this runs on a task
	 * executor, so the caller doesn't wait for the insert; the statement id resolves to
	 * "logging-access.insertAccessLog".
	 */
	@Async
	public void insertAccessLog(Map param) {
		sqlSession.insert(namespace + "insertAccessLog", param);
	}

	@Async
	public void insertAttachmentLog(Map param){
		sqlSession.insert(namespace + "insertAttachmentLog",param);
	}

	@Async
	public void insertExportLog(Map param){
		sqlSession.insert(namespace + "insertExportLog",param);
	}
	
	/**
	 * Headers are tried in this order; a null, empty or "unknown" (any case) value moves on to the
	 * next, and getRemoteAddr is the last resort. A header value is returned whole, so a
	 * comma-separated forwarding list comes back unsplit.
	 */
	protected String getClientIPAddress(HttpServletRequest request) {
        String ip = request.getHeader("X-Forwarded-For");
        if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("Proxy-Client-IP");
        }
 
        if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("WL-Proxy-Client-IP");
        }
 
        if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
        	 ip = request.getHeader("HTTP_CLIENT_IP");
        }
 
        if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("HTTP_X_FORWARDED_FOR");
        }
 
        if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getRemoteAddr();
        }
        
        return ip;
    }
	
	/**
	 * access_time and response_time are null when their request attributes are absent; remote_host
	 * and log_file_path are always empty strings.
	 */
	public Map<String, Object> makeParameter(HttpServletRequest request, HandlerMethod handlerMethod) {
		Map<String, Object> map = new HashMap<String, Object>();
		
		map.put("tenant", getTenant());
		map.put("log_id", getUuid());
		map.put("access_time", getStartTime(request));
		map.put("response_time", getEndTime(request));
		map.put("username", getUsername());
		map.put("usr_cls", getUsercls());
		map.put("comp_cd", getCompcd());
		map.put("controller_class", handlerMethod.getMethod().getDeclaringClass().getName());
		map.put("method_name", handlerMethod.getMethod().getName());
		map.put("menu_code", request.getHeader("menucode"));
		map.put("remote_address", getClientIPAddress(request));
		map.put("remote_host", "");
		map.put("log_file_path", "");
		
		return map;
	}

	/**
	 * This and the two getters below return "unknown" when no ILogAuth is present.
	 */
	protected String getUsername() {
		if(auth != null) {
			return auth.getUsername();
		}
		return "unknown";
	}
	
	protected String getCompcd() {
		if(auth != null) {
			return auth.getCompany();
		}
		return "unknown";
	}
	
	protected String getUsercls() {
		if(auth != null) {
			return auth.getUsercls();
		}
		return "unknown";
	}
	
	protected static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	
	protected Date getNow() {
		return new Date();
	}
	
	/**
	 * The attribute holds epoch milliseconds as a Long, which becomes a Date.
	 */
	protected Date getStartTime(HttpServletRequest request) {
		Object startTime = request.getAttribute(AccessLogInterceptor.START_TIME_ATTR_NAME);
		return startTime == null ? null : new Date((Long) startTime);
	}
	
	protected Date getEndTime(HttpServletRequest request) {
		Object endTime = request.getAttribute(AccessLogInterceptor.END_TIME_ATTR_NAME);
		return endTime == null ? null : new Date((Long) endTime);
	}
	
	/**
	 * For an eid of "req-" plus a uuid, this returns the text after the first hyphen, the uuid;
	 * with no eid in the MDC, a fresh random uuid is used.
	 */
	protected String getUuid() {
		String eid = MDC.get("eid");
		if (eid != null) {
			int beginIndex = eid.indexOf("-") + 1;
			return eid.substring(beginIndex);
		} else {
			return UUID.randomUUID().toString();
		}
	}
	
	/**
	 * Falls back to the defaultTenancy constant when no ILogAuth is present.
	 */
	protected String getTenant() {
		if(auth != null) {
			return auth.getTenancy();
		}
		return defaultTenancy;
	}
}
