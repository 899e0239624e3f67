/*
 * For the length of the filter chain, puts an execution id, the requested session id and the
 * authenticated username into the SLF4J MDC, so log lines written during the request carry them.
 * The values go in before chain.doFilter, and the whole MDC is cleared in finally, which also
 * drops any other keys on that thread. AccessService.getUuid reuses the uuid part of the execution
 * id as its log id.
 */
package renlanor.log.spring.executelog;

import java.io.IOException;
import java.security.Principal;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.MDC;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.core.userdetails.UserDetails;

public class ExecutionLoggingFilter implements Filter {

	public void destroy() { 
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
			throws IOException, ServletException {
        try {
            HttpServletRequest request = (HttpServletRequest) req;
            
            MDC.put("eid", getExecutionId(request));
            MDC.put("ssid", getSessionId(request));
            MDC.put("user", getUsername(request));
            
            chain.doFilter(req, res);
        }
        finally {
            // Clearing happens even when the chain throws, so a pooled thread doesn't carry these
            // values into the next request.
            MDC.clear();
        }

	}

	public void init(FilterConfig filterConfig) throws ServletException { 
	}

    /**
     * Example: "/app/bp/order/list.do" splits into "", "app", "bp", "order", "list.do", giving
     * "bpORDER-" plus a random uuid.
     */
    protected String getExecutionId(HttpServletRequest request) { 
        String keyword = "req";
        String[] path = request.getRequestURI().split("/");
        for(int i = 0; i < path.length; i++) {
            // A "bp" or "sp" segment needs a following segment; if it is last, the prefix stays
            // "req".
            if((path[i].equals("bp") || path[i].equals("sp")) && i + 1 < path.length) {
                keyword = path[i] + path[i + 1].toUpperCase();
                break;
            }
        }
        return keyword + "-" + UUID.randomUUID().toString();
    }

    protected String getSessionId(HttpServletRequest request) {
        if(request != null) {
            return request.getRequestedSessionId();
        }
        // Placeholder used when there is no request.
        return "?????";
    }

    /**
     * Gets the username from the Spring Security context stored in the session of the current HttpServletRequest.
     *
     * @param request current request, possibly containing a session with an authenticated user
     * @return the username of the currently authenticated user
     * @see #principalToUsername(Object)
     */
    protected String getUsername(HttpServletRequest request) {
        String username = "?????";
        if(request != null) {
            // getSession(false) avoids creating a session; the context is read from the
            // SPRING_SECURITY_CONTEXT attribute, where Spring Security's session-based repository
            // stores it, and the username stays "?????" when either is missing.
            HttpSession session = request.getSession(false);
            SecurityContextImpl sci = session == null ? null : (SecurityContextImpl)session.getAttribute(
                    "SPRING_SECURITY_CONTEXT");

            if (sci != null) {
                username = principalToUsername(sci.getAuthentication().getPrincipal());
            }
        }
        return username;
    }

    /**
     * Check order matters: an object that is both a Principal and a UserDetails gives getName(); a
     * null principal gives null.
     */
    protected String principalToUsername(Object principal) {
        if( principal == null ) {
            return null;
        }
        String username = null;
        if( principal instanceof Principal ) {
            username = ((Principal) principal).getName();
        }
        else if( principal instanceof UserDetails ) {
            username = ((UserDetails) principal).getUsername();
        }
        else {
            username = principal.toString();
        }
        return username;
    }
}
