/*
 * Records one access entry per handled request. The entry goes to the "accessLogger" logger as a
 * JSON line, to the database through AccessService, or to both, as two property flags select.
 * preHandle stamps a start time, and postHandle stamps an end time into request attributes before
 * makeParameter builds the entry. Both steps are skipped when both flags are off or when the
 * handler's text matches an excluded entry.
 */
package renlanor.log.spring.accesslog;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

import renlanor.log.web.AccessService;

public class AccessLogInterceptor extends HandlerInterceptorAdapter {

	private static Logger logger = LoggerFactory.getLogger("accessLogger");

	/**
	 * The attribute names are prefixed with the class name to keep them apart from other request
	 * attributes.
	 */
	public static final String START_TIME_ATTR_NAME = AccessLogInterceptor.class.getName().concat(".START_TIME");
	public static final String END_TIME_ATTR_NAME = AccessLogInterceptor.class.getName().concat(".END_TIME");

	@Inject
	AccessService accessService;

	@Value("#{loggingProperties['accessLog.useLogDatabase']}")
	boolean useLogDatabase;

	@Value("#{loggingProperties['accessLog.useLogFile']}")
	boolean useLogFile;

	/**
	 * Entries come from a plain comma split and are not trimmed, so "a, b" yields " b" with a
	 * leading space.
	 */
	@Value("#{loggingProperties['accessLog.excludedList'].split(',')}")
	List<String> excludedList;

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		if (useLogDatabase || useLogFile) {
			// Requires the handler to be a HandlerMethod; any other handler type throws
			// ClassCastException.
			HandlerMethod handlerMethod = (HandlerMethod)handler;

			if (!isExcludedAccessLog(handlerMethod)) {
				request.setAttribute(START_TIME_ATTR_NAME, System.currentTimeMillis());
			}
		}

		return true;
	}

	@Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
			ModelAndView modelAndView) throws Exception {
		if (useLogDatabase || useLogFile) {
			HandlerMethod handlerMethod = (HandlerMethod)handler;

			// Spring skips postHandle when the handler throws, so such requests get a start time
			// but no log entry.
			if (!isExcludedAccessLog(handlerMethod)) {
				request.setAttribute(END_TIME_ATTR_NAME, System.currentTimeMillis());
				doAccesslog(request, handlerMethod);
			}
		}
	}

	private void doAccesslog(HttpServletRequest request, HandlerMethod handlerMethod) throws Exception {
		Map<String, Object> map = accessService.makeParameter(request, handlerMethod);

		// 파일로 로깅
		if(useLogFile) {
			logger.info(mapToJson(map));
		}

		// DB 로깅
		if(useLogDatabase) {
			accessService.insertAccessLog(map);
		}

	}

	private boolean isExcludedAccessLog(HandlerMethod handlerMethod) {

		// Exclusion is a substring match against the handler's toString text, so one entry can
		// exclude many handlers.
		String candidate = handlerMethod.toString();

		for (String excluded : excludedList) {
			if (candidate.contains(excluded)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The output has the shape {"access": {...entry fields...}}.
	 */
	private String mapToJson(Map map) {
		JSONObject json = new JSONObject();
		json.put("access", map);

		return json.toString();
	}

	public void setAccessService(AccessService accessService) {
		this.accessService = accessService;
	}
}
