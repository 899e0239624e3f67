/*
 * Checks that query log lines, after passing through the BIND appender, show the SQL with its
 * values written in place. Each test attaches a list appender inside BIND and runs one query. It
 * then cuts the captured message after "query:" and collapses whitespace before comparing.
 */
package renlanor.log.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSession;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import renlanor.log.ExampleHostTest;

class QueryLogTest extends ExampleHostTest {

	@Inject
	SqlSession sqlSession;

	@Inject
	DataSource loggingDataSource;

	/** BIND appender 를 지나 콘솔로 가는 쿼리 로그. */
	private String loggedQuery(ListAppender<ILoggingEvent> events) {
		// Exactly one event must be captured, so each query must produce a single log line.
		assertEquals(1, events.list.size());
		String message = events.list.get(0).getFormattedMessage();
		// Adding 6 skips the six characters of "query:". Collapsing whitespace removes line breaks
		// and mapper indentation so the text can be compared on one line.
		return message.substring(message.indexOf("query:") + 6).replaceAll("\\s+", " ").trim();
	}

	@Test
	void mapperQueryIsLoggedWithItsValueBound() {
		ListAppender<ILoggingEvent> events = capture(SLF4JQueryLoggingListener.class.getName(), "BIND");

		sqlSession.selectList("log.findListAccessLog", Collections.singletonMap("username", "admin"));

		assertEquals("select * from access_log WHERE username = 'admin' order by access_time desc", loggedQuery(events));
	}

	@Test
	void valuesPastTheNinthKeepTheirOrder() {
		ListAppender<ILoggingEvent> events = capture(SLF4JQueryLoggingListener.class.getName(), "BIND");

		// Eleven values push the indexes past 9. Sorted as plain strings, "10" and "11" would fall
		// between "1" and "2", and 'j' and 'k' would bind in the wrong places.
		new JdbcTemplate(loggingDataSource).queryForList("select log_id from access_log where log_id in (?,?,?,?,?,?,?,?,?,?,?)",
				"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k");

		assertEquals("select log_id from access_log where log_id in ('a','b','c','d','e','f','g','h','i','j','k')", loggedQuery(events));
	}

	@Test
	void queryWithoutValuesIsLoggedAsItIs() {
		ListAppender<ILoggingEvent> events = capture(SLF4JQueryLoggingListener.class.getName(), "BIND");

		new JdbcTemplate(loggingDataSource).queryForList("select log_id from access_log");

		assertEquals("select log_id from access_log", loggedQuery(events));
	}
}
