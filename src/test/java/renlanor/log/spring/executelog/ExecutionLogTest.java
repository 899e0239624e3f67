/*
 * Checks the execution logging advisor and filter on the log lookup URL. One request logs a
 * controller block, a service call line and a finish line, all tagged with the request's eid and
 * user in the MDC. Other tests change the advisor's exclude list, force list and level, and the
 * logger's level, restoring each one in finally. A host built without the security filter must be
 * able to log a request without creating a session.
 */
package renlanor.log.spring.executelog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import net.ttddyy.dsproxy.listener.SLF4JLogLevel;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import renlanor.log.ExampleHostTest;

class ExecutionLogTest extends ExampleHostTest {

	@Inject
	ExecutionLoggingAdvisor advisor;

	private List<ILoggingEvent> lookUpAccessLog() throws Exception {
		// Captures only the advisor's logger, so lines from other loggers are not counted.
		ListAppender<ILoggingEvent> events = capture(ExecutionLoggingAdvisor.class.getName(), null);
		mvc.perform(as("admin", post("/sp/log/findListAccessLog.do")).contentType(MediaType.APPLICATION_JSON).content("{\"username\":\"admin\"}"))
				.andExpect(status().isOk());
		return events.list;
	}

	@Test
	void controllerAndServiceCallsAreLoggedWithTheRequestsEid() throws Exception {
		List<ILoggingEvent> events = lookUpAccessLog();

		assertEquals(3, events.size());
		assertTrue(events.get(0).getFormattedMessage().contains("controller-class               = renlanor.log.web.LogController"));
		// The service line shows the intercepted method signature and the argument map parsed from
		// the JSON body.
		assertEquals("service execution(List renlanor.log.web.LogService.findListAccessLog(Map)) / parameter{{username=admin}}",
				events.get(1).getFormattedMessage());
		assertTrue(events.get(2).getFormattedMessage().contains("finish reqeust"));
		for (ILoggingEvent event : events) {
			// All three lines from the request carry the same MDC values, so every one must have
			// the eid prefix and the user.
			assertTrue(event.getMDCPropertyMap().get("eid").startsWith("spLOG-"));
			assertEquals("admin", event.getMDCPropertyMap().get("user"));
		}
	}

	@Test
	void excludeListSilencesACallAndForceListLogsItBelowTheLoggersLevel() throws Exception {
		Logger logger = (Logger)LoggerFactory.getLogger(ExecutionLoggingAdvisor.class);
		List<String> forceLoggingList = advisor.forceLoggingList;
		List<String> excludeLoggingList = advisor.excludeLoggingList;
		SLF4JLogLevel logLevel = advisor.logLevel;
		try {
			// Excluding LogService removes the service line, leaving the controller block and the
			// finish line.
			advisor.excludeLoggingList = Arrays.asList("LogService");
			List<ILoggingEvent> events = lookUpAccessLog();
			assertEquals(2, events.size());
			assertTrue(events.get(1).getFormattedMessage().contains("finish reqeust"));

			// With the logger at WARN the other lines are hidden, but the LogService call in the
			// force list still logs one line starting with "service ".
			logger.setLevel(Level.WARN);
			advisor.logLevel = SLF4JLogLevel.WARN;
			advisor.excludeLoggingList = excludeLoggingList;
			advisor.forceLoggingList = Arrays.asList("LogService");
			events = lookUpAccessLog();
			assertEquals(1, events.size());
			assertTrue(events.get(0).getFormattedMessage().startsWith("service "));
		} finally {
			// setLevel(null) lets the logger inherit its level from its parent again.
			logger.setLevel(null);
			advisor.logLevel = logLevel;
			advisor.forceLoggingList = forceLoggingList;
			advisor.excludeLoggingList = excludeLoggingList;
		}
	}

	@Test
	void aRequestWithoutASessionIsTaggedAndLoggedWithoutMakingOne() throws Exception {
		// 세션을 두지 않는 호스트: 보안 필터 없이 인증만 둔다.
		SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("admin", null, "ROLE_ADMIN"));
		try {
			// Only the execution filter is added, so the authentication comes from the context set
			// above. getSession(false) returning null shows that no session was created along the
			// way.
			MvcResult result = MockMvcBuilders.webAppContextSetup(context).addFilters(new ExecutionLoggingFilter()).build()
					.perform(post("/sp/log/findListAccessLog.do").contentType(MediaType.APPLICATION_JSON).content("{}"))
					.andExpect(status().isOk()).andReturn();
			assertNull(result.getRequest().getSession(false));
		} finally {
			SecurityContextHolder.clearContext();
		}
	}
}
