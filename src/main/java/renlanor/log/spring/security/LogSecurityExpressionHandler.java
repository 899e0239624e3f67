/*
 * Makes Spring method security evaluate its expressions against LogSecurityExpressionRoot. It
 * gives that root the current authentication, the list of allowed addresses and the object whose
 * method is being invoked.
 */
package renlanor.log.spring.security;

import java.util.List;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.access.expression.method.DefaultMethodSecurityExpressionHandler;
import org.springframework.security.access.expression.method.MethodSecurityExpressionOperations;
import org.springframework.security.core.Authentication;

public class LogSecurityExpressionHandler extends DefaultMethodSecurityExpressionHandler {

	/**
	 * Read from the log.allowIpList property and split on commas without trimming. Entries
	 * therefore need no spaces around the commas, or they will never equal a remote address.
	 */
	@Value("#{loggingProperties['log.allowIpList'].split(',')}")
	List<String> allowIpList;

	@Override
	protected MethodSecurityExpressionOperations createSecurityExpressionRoot(Authentication authentication, MethodInvocation invocation) {
		return new LogSecurityExpressionRoot(authentication, allowIpList, invocation.getThis());
	}
}
