/*
 * Rewrites SQL query-log events so each ? placeholder in the query is filled with its parameter
 * value before appenders format the event. Only events from the query listener's logger that are
 * concrete LoggingEvent instances are rebuilt. Other events pass through untouched. For a rebuilt
 * event, the last argument is split into query lines and a bracketed, comma-separated parameter
 * line. The parameters are numbered from 1, put in order, quoted and substituted into the ? marks
 * one by one. The new event keeps the level and message pattern, takes its logger from the
 * listener class, and carries no throwable.
 */
package renlanor.log.core.logback.bind;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renlanor.log.core.SLF4JQueryLoggingListener;

public class BindParameterImpl implements BindParameter<ILoggingEvent> {

    /**
     * Every single ? in the text counts as a placeholder, including one inside a quoted SQL
     * literal.
     */
    private static Pattern questionPattern = Pattern.compile("\\?{1}");

    private static final String QUERY_LOGGER_NAME = "renlanor.log.core.SLF4JQueryLoggingListener";

    @Override
    public ILoggingEvent process(ILoggingEvent oldEvent) {

        if (isQueryLog(oldEvent.getLoggerName()) && oldEvent instanceof LoggingEvent) {
            return cloneLoggingEvent(oldEvent);
        }

        return oldEvent;
    }

    /**
     * ILoggingEvent를 복제하여 새로운 object로 재정의한다.
     *
     * @param oldEvent
     * @return
     */
    private LoggingEvent cloneLoggingEvent(ILoggingEvent oldEvent) {
        Logger logger = getLogger();
        // The cast requires SLF4J to be bound to logback; any other binding throws
        // ClassCastException here.
        return new LoggingEvent(
            logger.getName(),
            (ch.qos.logback.classic.Logger)logger,
            oldEvent.getLevel(),
            oldEvent.getMessage(),
            null,
            getBindedArgArray(oldEvent.getArgumentArray())); // getFormattedMessage 에서 파라미터 바인딩과 포매팅이 처리됨.
    }

    private Object[] getBindedArgArray(Object[] args) {
        // Requires a non-empty argument array whose last element is a String. The bound text is
        // written back into this same array, which is then returned.
        String paramText = (String)args[args.length - 1]; // 기존 LoggingEvent의 마지막 파라매터값
        Map separateMap = separateParameter(paramText);
        String queryText = (String)separateMap.get("query"); // 쿼리 텍스트
        String[] parameters = (String[])separateMap.get("parameters"); // 쿼리 파라매터

        Iterator itArgs = Arrays.asList(parameters).iterator();
        List result = new ArrayList();
        Map argMap = new HashMap();
        // Keys run "1", "2", ... and are re-ordered in bindParameter by StringAsIntegerComparator
        // rather than by String order, under which "10" would sort before "2".
        int i = 1;
        while (itArgs.hasNext()) {
            String arg = (String)itArgs.next();
            argMap.put("" + i++, arg);
        }
        // bindParameter reads only the first element of the iterator, so a single map is wrapped
        // in a list.
        result.add(argMap);
        args[args.length - 1] = bindParameter(queryText, result.iterator()).toString();

        return args;
    }

    // 마지막 줄의 [...] 안은 파라매터 목록, 그 앞의 줄들은 쿼리 텍스트로 분리한다.
    private Map separateParameter(String text) {
        String line = "";
        String queryText = "";
        Map resultMap = new HashMap();

        // Every line but the last is appended to the query with a line separator, so a one-line
        // text yields an empty query.
        Scanner scanner = new Scanner(text);
        while (scanner.hasNextLine()) {
            line = scanner.nextLine();
            if (scanner.hasNextLine())
                queryText += line + System.lineSeparator();
        }

        line = line.trim();
        // The last line must have a ] somewhere, or substring throws. Example: "[1, x]" gives "1,
        // x" and then parameters "1" and " x", with the space kept. "[]" gives one empty
        // parameter.
        int startIdx = line.indexOf("[") + 1;
        int lastIdx = line.lastIndexOf("]");
        line = line.substring(startIdx, lastIdx);

        resultMap.put("query", queryText);
        resultMap.put("parameters", line.split(","));

        return resultMap;
    }

    private boolean isQueryLog(String loggerName) {
        return QUERY_LOGGER_NAME.equals(loggerName);
    }

    private Logger getLogger() {
        return LoggerFactory.getLogger(SLF4JQueryLoggingListener.class);
    }

    private String toString(Object o, boolean withQuote) {
        if (o == null) {
            return "null";
        } else {
            // quoteReplacement escapes \ and $ so that appendReplacement inserts the value
            // literally. The only caller passes true.
            return (withQuote) ? "'" + Matcher.quoteReplacement(o.toString()) + "'" : Matcher.quoteReplacement(o.toString());
        }
    }

    private StringBuffer bindParameter(String query, Iterator itArgs) {
        StringBuffer sb = new StringBuffer();
        Matcher matcher = questionPattern.matcher(query);

        // With no parameter map, the loop is skipped and appendTail returns the query unchanged.
        if (itArgs.hasNext()) {
            Map<String, Object> paramMap = (Map<String, Object>)itArgs.next();
            SortedMap<String, Object> sortedParamMap = new TreeMap(new SLF4JQueryLoggingListener.StringAsIntegerComparator());
            sortedParamMap.putAll(paramMap);

            Iterator itSortedParam = sortedParamMap.entrySet().iterator();

            int i = 0;
            int length = paramMap.size();

            // Each match consumes the next sorted parameter. Once they run out, the remaining ?
            // marks are left as is, and extra parameters are ignored. Example: "a=? and b=?" with
            // one parameter "1" gives "a='1' and b=?".
            while (matcher.find()) {
                if (itSortedParam.hasNext()) {
                    Map.Entry<String, Object> paramEntry = (Map.Entry<String, Object>)itSortedParam.next();
                    String replaced = (i < length) ? toString(paramEntry.getValue(), true) : "?";

                    matcher.appendReplacement(sb, replaced);
                    i++;
                }
            }
        }
        matcher.appendTail(sb);

        return sb;
    }
}
