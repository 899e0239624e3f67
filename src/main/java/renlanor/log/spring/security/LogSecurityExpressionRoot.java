/*
 * Expression root for method security. It adds an admin role check and a check of the caller's
 * address against the configured list. It also keeps the filter, return and target objects that
 * the method-security expression contract requires.
 */
package renlanor.log.spring.security;

import java.util.List;

import org.springframework.security.access.expression.SecurityExpressionRoot;
import org.springframework.security.access.expression.method.MethodSecurityExpressionOperations;
import org.springframework.security.core.Authentication;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * LogController 의 @PreAuthorize 가 쓰는 isRoleAdmin(), isAllowIp().
 */
public class LogSecurityExpressionRoot extends SecurityExpressionRoot implements MethodSecurityExpressionOperations {

	private List<String> allowIpList;

	private Object filterObject;

	private Object returnObject;

	private Object target;

	public LogSecurityExpressionRoot(Authentication authentication, List<String> allowIpList, Object target) {
		super(authentication);
		this.allowIpList = allowIpList;
		this.target = target;
	}

	public boolean isRoleAdmin() {
		// hasRole adds the default ROLE_ prefix, so a user holding the authority ROLE_ADMIN
		// passes.
		return hasRole("ADMIN");
	}

	public boolean isAllowIp() {
		String ip = ((ServletRequestAttributes)RequestContextHolder.currentRequestAttributes()).getRequest().getRemoteAddr();
		return allowIpList.contains(ip);
	}

	public void setFilterObject(Object filterObject) {
		this.filterObject = filterObject;
	}

	public Object getFilterObject() {
		return filterObject;
	}

	public void setReturnObject(Object returnObject) {
		this.returnObject = returnObject;
	}

	public Object getReturnObject() {
		return returnObject;
	}

	public Object getThis() {
		return target;
	}
}
