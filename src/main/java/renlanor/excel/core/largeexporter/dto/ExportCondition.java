/*
 * Holds the parsed jsonData of an export request, kept exactly as given with no checks: the list
 * of column header maps, the name of the service function to run, and the map of parameters passed
 * to it.
 */
package renlanor.excel.core.largeexporter.dto;

import java.util.List;
import java.util.Map;

/**
 * 엑셀 다운로드 요청의 jsonData 구조.
 */
public class ExportCondition {

	private List<Map<String, Object>> headers;

	private String serviceFn;

	private Map<String, Object> params;

	public List<Map<String, Object>> getHeaders() {
		return headers;
	}

	public void setHeaders(List<Map<String, Object>> headers) {
		this.headers = headers;
	}

	public String getServiceFn() {
		return serviceFn;
	}

	public void setServiceFn(String serviceFn) {
		this.serviceFn = serviceFn;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}
}
