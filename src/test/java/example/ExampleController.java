/*
 * Example controller under /sp that the logging interceptors can act on. files hands out an
 * encrypted file path, while download and export do no work of their own and return an empty
 * response.
 */
package example;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 예제 호스트의 요청: 첨부 목록, 다운로드, 엑셀 다운로드 (다운로드와 엑셀은 인터셉터가 로그를 남긴다).
 */
@Controller
@RequestMapping("/sp")
public class ExampleController {

	/** 첨부 목록처럼 세션의 attachmentPassword 로 암호화한 fileVirtualPath 를 URL 인코딩해서 준다. */
	@RequestMapping("/files.do")
	public @ResponseBody Map<String, String> files(HttpSession session) throws Exception {
		String password = (String)session.getAttribute("attachmentPassword");
		// The password lives in the session: the first call creates a random one, and later calls
		// in the same session reuse it, so every path issued to one session is encrypted with the
		// same password.
		if (password == null) {
			password = UUID.randomUUID().toString();
			session.setAttribute("attachmentPassword", password);
		}
		StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
		encryptor.setPassword(password);
		// The PBE output is Base64 text that can contain + and /, so it is URL-encoded before it
		// is sent as a request parameter.
		return Collections.singletonMap("fileVirtualPath", URLEncoder.encode(encryptor.encrypt("/files/report.txt"), "UTF-8"));
	}

	@RequestMapping("/download.do")
	public void download(HttpServletResponse response) {
	}

	@RequestMapping("/export.do")
	public void export(HttpServletResponse response) {
	}
}
