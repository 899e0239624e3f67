/*
 * Records an attachment request after its handler has run. The request must carry a session
 * holding "attachmentPassword"; otherwise AccessDeniedException is thrown from postHandle. That
 * password keys a Jasypt encryptor, which decrypts the fileVirtualPath parameter into att_cd. The
 * original file name and a menucode read from the customValue JSON are added before
 * insertAttachmentLog.
 */
package renlanor.log.spring.accesslog;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

import renlanor.log.web.AccessService;

public class AttachmentLogInterceptor extends HandlerInterceptorAdapter {

	@Inject
	AccessService accessService;

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		return true;
	}

	@Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
			ModelAndView modelAndView) throws Exception {

		HandlerMethod handlerMethod = (HandlerMethod)handler;
		doAttachmentlog(request, handlerMethod);
	}

	private void doAttachmentlog(HttpServletRequest request, HandlerMethod handlerMethod) throws Exception {

		// Passing false reads an existing session without creating a new one.
		HttpSession session = request.getSession(false);

		String password = session == null ? null : (String)session.getAttribute("attachmentPassword");
		if (password == null) {
			throw new AccessDeniedException("허용되지 않은 접근");
		}
		StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
		encryptor.setPassword(password);

		String customValue = request.getParameter("customValue");

		String menucode = "";

		// Any failure here, such as bad JSON or a missing "menucode" key, is printed and leaves
		// menucode as "". Example: {"menucode":"A1"} gives "A1".
		if (customValue != null) {
			try {
				customValue = URLDecoder.decode(customValue);
				ObjectMapper mapper = new ObjectMapper();
				Map<String, Object> jsonMap = mapper.readValue(customValue, new TypeReference<HashMap<String, Object>>() {
				});
				menucode = jsonMap.get("menucode").toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Map<String, Object> map = accessService.makeParameter(request, handlerMethod);
		// Uses the first fileVirtualPath value, URL-decoded as UTF-8 and then decrypted. A missing
		// parameter, or data not made with the session password, throws here.
		map.put("att_cd", encryptor.decrypt(URLDecoder.decode(request.getParameterValues("fileVirtualPath")[0], "UTF-8")));
		// The value's ISO-8859-1 bytes are turned back into a String with the platform default
		// charset, then URL-decoded as UTF-8.
		map.put("att_nm", URLDecoder.decode(new String(request.getParameterValues("fileOrgName")[0].getBytes("ISO-8859-1")), "UTF-8"));
		map.put("menu_code", menucode);
		accessService.insertAttachmentLog(map);
	}
}
