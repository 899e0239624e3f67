/*
 * Records an Excel export request after its handler has run. The base entry comes from
 * makeParameter, and the jsonData parameter is checked by parsing it into ExportCondition. The raw
 * jsonData, fileName and menucode parameters are added before insertExportLog. setMapper must be
 * called before the first request.
 */
package renlanor.log.spring.accesslog;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

import renlanor.excel.core.largeexporter.dto.ExportCondition;
import renlanor.log.web.AccessService;

public class ExcelExportLogInterceptor extends HandlerInterceptorAdapter {

	@Inject
	AccessService accessService;

	ObjectMapper mapper;

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		return true;
	}

	@Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
			ModelAndView modelAndView) throws Exception {

		HandlerMethod handlerMethod = (HandlerMethod)handler;
		doExportlog(request, handlerMethod);
	}

	private void doExportlog(HttpServletRequest request, HandlerMethod handlerMethod) throws Exception {

		Map<String, Object> map = accessService.makeParameter(request, handlerMethod);
		// jsonData 파라매터를 ExportCondition 구조로 변환
		Map<String, Object> jsonMap = mapper.readValue(request.getParameter("jsonData"), new TypeReference<HashMap<String, Object>>(){});
		ExportCondition condition = mapper.readValue(mapper.writeValueAsBytes(jsonMap), ExportCondition.class);
		condition.getHeaders();
		condition.getServiceFn();
		condition.getParams();

		// The raw parameter string is stored, not the parsed condition.
		map.put("requested_param", request.getParameter("jsonData"));
		map.put("file_nm", request.getParameter("fileName"));
		map.put("menu_code", request.getParameter("menucode"));
		accessService.insertExportLog(map);
	}

	public void setMapper(ObjectMapper mapper) {
		this.mapper = mapper;
	}
}
