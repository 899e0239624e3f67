package renlanor.log;

import java.util.Base64;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import ch.qos.logback.core.spi.AppenderAttachable;

import renlanor.log.spring.executelog.ExecutionLoggingFilter;

/**
 * 예제 호스트의 설정(example-context.xml)과 web.xml 의 필터로 모듈을 돌린다.
 */
@SpringJUnitWebConfig(locations = "classpath:example-context.xml")
public abstract class ExampleHostTest {

	@Inject
	protected WebApplicationContext context;

	@Inject
	private DataSource dataSource;

	protected MockMvc mvc;

	protected JdbcTemplate jdbc;

	@BeforeEach
	void setUpHost() {
		// Filters run in list order: the security chain first, then ExecutionLoggingFilter.
		// MockMvc does not read web.xml, so both filters are added here.
		mvc = MockMvcBuilders.webAppContextSetup(context)
				.addFilters(context.getBean("springSecurityFilterChain", Filter.class), new ExecutionLoggingFilter()).build();
		jdbc = new JdbcTemplate(dataSource);
	}

	/** HTTP basic 로 보낸다 (예제 사용자의 비밀번호는 이름과 같다). */
	protected static MockHttpServletRequestBuilder as(String user, MockHttpServletRequestBuilder request) {
		// Credentials are user:user. For example, "admin" becomes "Basic " +
		// base64("admin:admin"). getBytes uses the default charset, which is fine for ASCII names.
		return request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes()));
	}

	/** loggerName 의 이벤트를 모은다. appenderName 이 있으면 그 appender 안에 (바인딩 뒤의 이벤트). */
	@SuppressWarnings("unchecked")
	protected static ListAppender<ILoggingEvent> capture(String loggerName, String appenderName) {
		ListAppender<ILoggingEvent> events = new ListAppender<ILoggingEvent>();
		// The appender must be started first; otherwise UnsynchronizedAppenderBase drops every
		// event.
		events.start();
		Logger logger = (Logger)LoggerFactory.getLogger(loggerName);
		(appenderName == null ? logger : (AppenderAttachable<ILoggingEvent>)logger.getAppender(appenderName)).addAppender(events);
		return events;
	}

	/** @Async 로 들어가는 행을 기다린다: sql 의 count 가 expected 가 되거나 5초가 지날 때까지. */
	protected int awaitCount(int expected, String sql, Object... args) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		int count;
		// Polls every 50 ms. On timeout it returns the last count, so the caller's assertEquals
		// shows the real number.
		while ((count = jdbc.queryForObject(sql, Integer.class, args)) < expected && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return count;
	}

	/** 쓰지 말아야 할 행: @Async 가 끝날 만큼 기다린 뒤의 count. */
	protected int settledCount(String sql, Object... args) throws InterruptedException {
		// A zero here only shows that no row arrived within the fixed 500 ms.
		Thread.sleep(500);
		return jdbc.queryForObject(sql, Integer.class, args);
	}
}
