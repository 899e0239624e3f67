/*
 * Gives the logging module a fixed tenancy and company, plus the name and first authority of the
 * authentication in the current security context.
 */
package example;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

import renlanor.log.web.ILogAuth;

/**
 * 예제 호스트의 사용자 정보: 로그인한 사용자의 이름과 권한.
 */
@Component
public class ExampleLogAuth implements ILogAuth {

	public String getTenancy() {
		return "EXAMPLE";
	}

	public String getCompany() {
		return "C100";
	}

	public String getUsercls() {
		// Uses only the first authority the iterator returns. With no authentication this throws
		// NullPointerException, and with no authorities it throws NoSuchElementException.
		return authentication().getAuthorities().iterator().next().getAuthority();
	}

	public String getUsername() {
		return authentication().getName();
	}

	private Authentication authentication() {
		return SecurityContextHolder.getContext().getAuthentication();
	}
}
