/*
 * Writes execution log entries around controller calls and before service calls in the renlanor
 * packages, using AspectJ advice. Every advice uses the same gate: it logs when the logger has
 * INFO enabled or a force-list entry matches, and an exclude-list match suppresses it in either
 * case. The message is built in a one-line or a detailed block form, depending on configuration,
 * and writeLog emits it at the configured level. afterPropertiesSet must run after property
 * injection, because it turns the comma-separated force and exclude strings into the lists the
 * gate reads.
 */
package renlanor.log.spring.executelog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.ttddyy.dsproxy.listener.SLF4JLogLevel;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.ObjectUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
public class ExecutionLoggingAdvisor implements InitializingBean {
	
	/**
	 * The gate checks this logger's INFO flag, but output goes out at logLevel, so a message that
	 * passes the gate can still be dropped if the logger has that level disabled.
	 */
	private static Logger logger = LoggerFactory.getLogger(ExecutionLoggingAdvisor.class);
	
	/**
	 * The level writeLog uses for every message, read from the loggingProperties bean.
	 */
	@Value("#{loggingProperties['logging.level']}")
	SLF4JLogLevel logLevel;
	
	/**
	 * When true, messages are single lines; when false, they are multi-line blocks with memory,
	 * session and request details.
	 */
	@Value("#{loggingProperties['logging.lightLogging']}")
	boolean lightLogging;
	
	@Value("#{loggingProperties['logging.includeControllerParameter']}")
	boolean includeControllerParameter;
	
	@Value("#{loggingProperties['logging.includeServiceParameter']}")
	boolean includeServiceParameter;
	
	/**
	 * A raw comma-separated string that afterPropertiesSet splits into forceLoggingList.
	 */
	@Value("#{loggingProperties['logging.forceLoggingList']}")
	String forceLoggingListStr;

	@Value("#{loggingProperties['logging.excludeLoggingList']}")
	String excludeLoggingListStr;

	/**
	 * Stays empty when its property is null, so the gate then depends only on the INFO check.
	 */
	List<String> forceLoggingList = new ArrayList<String>();
	
	List<String> excludeLoggingList = new ArrayList<String>();
	
	@Around("@target(org.springframework.stereotype.Controller) && within(renlanor..*) && bean(*Controller)")
    private Object loggingExecutionController(ProceedingJoinPoint joinPoint) throws Throwable {
         Object result = null;
         // currentRequestAttributes throws IllegalStateException when no request is bound to the
         // thread, so this advice expects to run inside a servlet request.
         HttpServletRequest request = ((ServletRequestAttributes)RequestContextHolder.currentRequestAttributes()).getRequest();
         try {
         	if((logger.isInfoEnabled() || isForceLogging(joinPoint)) && !isExcludeLogging(joinPoint)) {
	         	writeBeforeLogging(joinPoint, request);
	         }
	         result = joinPoint.proceed();
         } catch (Throwable e) {
        	 e.printStackTrace();
        	 throw e;
         } finally {
         	// This runs in finally, so the finish entry is written whether proceed returns or
         	// throws, using the same gate as the begin entry.
         	if((logger.isInfoEnabled() || isForceLogging(joinPoint)) && !isExcludeLogging(joinPoint)) {
				writeAfterLogging(joinPoint, request);
			}
         }
         return result;
    }
	
	@Before("@target(org.springframework.stereotype.Service) && within(renlanor..*) && bean(*Service) && !within(renlanor.infra.accesslog.*)")
    public void loggingExecutionServiceAndQuery(JoinPoint joinPoint) throws Exception {
		if((logger.isInfoEnabled() || isForceLogging(joinPoint)) && !isExcludeLogging(joinPoint)) {
			writeServiceLogging(joinPoint);
		}
	}

	private void writeBeforeLogging(JoinPoint joinPoint, HttpServletRequest request) throws Exception {
		StringBuffer log = new StringBuffer();
		
		if(lightLogging) {
			log.append("begin controller " + joinPoint.toString());
			if(includeControllerParameter) {
				log.append(" / parameter" + ObjectUtils.getDisplayString(joinPoint.getArgs()));
			}
		} else {
			log.append("\r\n*************************************************************************");
			// Values are in bytes: with 536870912 allocated and 268435456 free, this prints
			// "268435456/536870912".
			log.append("\r\n current-memory                 = " + usingMemory() + "/" + totalMemory());
			log.append("\r\n requested-session-id           = " + request.getRequestedSessionId());
			// getSession(false) keeps logging from creating a session; session-id prints null when
			// there is none.
			HttpSession session = request.getSession(false);
			log.append("\r\n session-id                     = " + (session == null ? null : session.getId()));
			log.append("\r\n requested-session-id-valid     = " + request.isRequestedSessionIdValid());
			log.append("\r\n menu                           = " + request.getHeader("menucode"));
			log.append("\r\n controller-class               = " + joinPoint.getTarget().getClass().getName());
			log.append("\r\n method-name                    = " + joinPoint.getSignature().getName());
			if(includeControllerParameter) {
				log.append("\r\n parameter");
				log.append("\r\n -----------------------------------------------------------------------");
				// getDisplayString renders the argument array element by element, e.g. {42, abc}.
				log.append("\r\n " + ObjectUtils.getDisplayString(joinPoint.getArgs()));
			}
			log.append("\r\n*************************************************************************\r\n");
		}
		writeLog(log.toString());
	}
	
	/**
	 * The finish entry leaves out memory, session and parameter details and repeats only enough to
	 * pair it with its begin entry.
	 */
	private void writeAfterLogging(JoinPoint joinPoint, HttpServletRequest request) throws Exception {
		StringBuffer log = new StringBuffer();
		if(lightLogging) {
			log.append("finish controller " + joinPoint.toString());
		} else {
			log.append("\r\n*************************************************************************");
			log.append("\r\n finish reqeust");
			log.append("\r\n requested-session-id           = " + request.getRequestedSessionId());
			log.append("\r\n controller-class               = " + joinPoint.getTarget().getClass().getName());
			log.append("\r\n method-name                    = " + joinPoint.getSignature().getName());
			log.append("\r\n*************************************************************************\r\n");
		}
		writeLog(log.toString());
	}
	
	private void writeServiceLogging(JoinPoint joinPoint) throws Exception {
		StringBuffer log = new StringBuffer();
		log.append("service " + joinPoint.toString());
		if(includeServiceParameter) {
			log.append(" / parameter" + ObjectUtils.getDisplayString(joinPoint.getArgs()));
		}
		writeLog(log.toString());
	}
	
	/**
	 * Plain substring match on the join point text, e.g. the entry "OrderController" matches
	 * "execution(String renlanor.order.OrderController.list(Map))".
	 */
	private boolean isForceLogging(JoinPoint joinPoint) {
		String candidate = joinPoint.toString();
		for(String force : forceLoggingList) {
			if(candidate.contains(force)) return true;
		}
		return false;
	}

	/**
	 * The gate applies this after the force check, so an entry found in both lists still
	 * suppresses logging.
	 */
	private boolean isExcludeLogging(JoinPoint joinPoint) {
		String candidate = joinPoint.toString();
		for(String exclude : excludeLoggingList){
			if(candidate.contains(exclude)) return true;
		}
		return false;
	}

	/**
	 * Allocated heap minus free heap, i.e. heap in use now, not against the maximum heap size.
	 */
	private static Long usingMemory() {
		return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
	}
	
	private static Long totalMemory() {
		return Runtime.getRuntime().totalMemory();
	}

	private void writeLog(String log) {
		// Only these five constants produce output; writeLog writes nothing for any other value.
		switch (logLevel) {
			case TRACE: logger.trace(log); break;
			case DEBUG: logger.debug(log); break;
			case INFO: logger.info(log); break;
			case WARN: logger.warn(log); break;
			case ERROR: logger.error(log); break;
		}
	}

	/**
	 * Example: "Foo,Bar" becomes ["Foo", "Bar"]; parts are not trimmed, so "Foo, Bar" keeps " Bar"
	 * with its leading space, and Arrays.asList returns a fixed-size list.
	 */
	public void afterPropertiesSet() throws Exception {
		if(excludeLoggingListStr != null) {
			excludeLoggingList = Arrays.asList(excludeLoggingListStr.split(","));
		}
		if(forceLoggingListStr != null) {
			forceLoggingList = Arrays.asList(forceLoggingListStr.split(","));
		}
	}
}
