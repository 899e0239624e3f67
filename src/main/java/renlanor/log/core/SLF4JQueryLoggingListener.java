/*
 * Turns each query that the datasource proxy reports after it runs into one log line. Each line
 * holds the elapsed time, the success flag, the SQL text and its bound values in index order.
 * beforeQuery does nothing. afterQuery walks every QueryInfo and every argument set inside it, so
 * a batch with three argument sets gives three lines. All lines use the level held in logLevel,
 * which is DEBUG unless setLogLevel changes it, and writeLog calls the matching SLF4J method.
 */
package renlanor.log.core;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import net.ttddyy.dsproxy.ExecutionInfo;
import net.ttddyy.dsproxy.QueryInfo;
import net.ttddyy.dsproxy.listener.DefaultQueryLogEntryCreator;
import net.ttddyy.dsproxy.listener.QueryExecutionListener;
import net.ttddyy.dsproxy.listener.SLF4JLogLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * datasource-proxy 리스너: 실행된 쿼리마다 로그를 남긴다.
 * 마지막 인자는 쿼리 텍스트와 마지막 줄의 파라매터 목록 [v1,v2,...] (BindParameterImpl 이 바인딩한다).
 */
public class SLF4JQueryLoggingListener implements QueryExecutionListener {

	private static Logger logger = LoggerFactory.getLogger(SLF4JQueryLoggingListener.class);

	SLF4JLogLevel logLevel = SLF4JLogLevel.DEBUG;

	public void beforeQuery(ExecutionInfo execInfo, List<QueryInfo> queryInfoList) {
	}

	public void afterQuery(ExecutionInfo execInfo, List<QueryInfo> queryInfoList) {
		for (QueryInfo queryInfo : queryInfoList) {
			List<Map<String, Object>> argsList = queryInfo.getQueryArgsList();
			// A query without arguments has an empty list. Putting one empty map in its place
			// makes the inner loop run once, so the query still logs a single line that ends in
			// [].
			if (argsList.isEmpty()) {
				argsList = Collections.singletonList(Collections.<String, Object>emptyMap());
			}
			for (Map<String, Object> args : argsList) {
				// Keys are parameter indexes as strings. This comparator sorts them as numbers, so
				// with eleven arguments "10" and "11" come after "9" instead of between "1" and
				// "2", and the values list in the order they bind.
				SortedMap<String, Object> sortedArgs = new TreeMap<String, Object>(new StringAsIntegerComparator());
				sortedArgs.putAll(args);
				String text = queryInfo.getQuery() + System.lineSeparator()
						+ "[" + StringUtils.collectionToDelimitedString(sortedArgs.values(), ",") + "]";
				writeLog("time:{}ms, success:{}, query:{}", execInfo.getElapsedTime(), execInfo.isSuccess(), text);
			}
		}
	}

	private void writeLog(String format, Object... args) {
		switch (logLevel) {
			case TRACE: logger.trace(format, args); break;
			case DEBUG: logger.debug(format, args); break;
			case INFO: logger.info(format, args); break;
			case WARN: logger.warn(format, args); break;
			case ERROR: logger.error(format, args); break;
		}
	}

	public void setLogLevel(SLF4JLogLevel logLevel) {
		this.logLevel = logLevel;
	}

	/** 파라매터 인덱스를 숫자로 정렬한다 ("2" 가 "10" 보다 앞). */
	public static class StringAsIntegerComparator extends DefaultQueryLogEntryCreator.StringAsIntegerComparator {
	}
}
