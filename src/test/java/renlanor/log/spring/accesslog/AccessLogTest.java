/*
 * Sends requests to the example controller through MockMvc as admin and checks what the access,
 * attachment and export interceptors leave behind. That is JSON lines on the accessLogger logger
 * and rows in access_log, attachment_log and export_log. Rows are written asynchronously, so rows
 * that should exist are polled with awaitCount, and rows that should not exist are checked with
 * settledCount after a fixed wait. One test switches the interceptor's file and database outputs
 * and restores both in finally, so later tests run with both on.
 */
package renlanor.log.spring.accesslog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;

import javax.inject.Inject;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.access.AccessDeniedException;

import ch.qos.logback.classic.spi.ILoggingEvent;

import renlanor.log.ExampleHostTest;

class AccessLogTest extends ExampleHostTest {

	private static final String ACCESS_ROWS = "select count(*) from access_log where menu_code = ?";

	@Inject
	AccessLogInterceptor accessLogInterceptor;

	@Inject
	AttachmentLogInterceptor attachmentLogInterceptor;

	/**
	 * Capture starts before the request is sent. The list returned is the appender's live list, so
	 * it holds whatever the interceptor logged during the request.
	 */
	private List<ILoggingEvent> requestFiles(String menucode) throws Exception {
		List<ILoggingEvent> lines = capture("accessLogger", null).list;
		mvc.perform(as("admin", get("/sp/files.do")).header("menucode", menucode)).andExpect(status().isOk());
		return lines;
	}

	@Test
	void requestWritesJsonLineAndAccessRow() throws Exception {
		List<ILoggingEvent> lines = requestFiles("M-access");

		assertEquals(1, lines.size());
		// The JSON line nests its fields under "access", and the menucode header becomes
		// menu_code.
		JSONObject access = new JSONObject(lines.get(0).getFormattedMessage()).getJSONObject("access");
		assertEquals("M-access", access.get("menu_code"));
		assertEquals("files", access.get("method_name"));
		assertEquals(1, awaitCount(1, ACCESS_ROWS + " and username = 'admin' and controller_class = 'example.ExampleController'"
				+ " and method_name = 'files' and access_time <= response_time and remote_address = '127.0.0.1'", "M-access"));
	}

	@Test
	void excludedControllerWritesNothing() throws Exception {
		List<ILoggingEvent> lines = capture("accessLogger", null).list;

		// A call to the log lookup URL is expected to leave no JSON line and, after the wait, no
		// row for its menucode.
		mvc.perform(as("admin", post("/sp/log/findListAccessLog.do")).header("menucode", "M-excluded")
				.contentType(MediaType.APPLICATION_JSON).content("{}")).andExpect(status().isOk());

		assertEquals(0, lines.size());
		assertEquals(0, settledCount(ACCESS_ROWS, "M-excluded"));
	}

	@Test
	void fileAndDatabaseEachWorkAlone() throws Exception {
		try {
			// With the database off, the file line still appears. With the file off, no line
			// appears but the row is written, and the earlier file-only request must never have
			// produced a row.
			accessLogInterceptor.useLogDatabase = false;
			assertEquals(1, requestFiles("M-file-only").size());

			accessLogInterceptor.useLogDatabase = true;
			accessLogInterceptor.useLogFile = false;
			assertEquals(0, requestFiles("M-database-only").size());
			assertEquals(1, awaitCount(1, ACCESS_ROWS, "M-database-only"));
			assertEquals(0, settledCount(ACCESS_ROWS, "M-file-only"));
		} finally {
			// Restoring both switches in finally keeps a failed assertion from leaving logging off
			// for the tests that follow.
			accessLogInterceptor.useLogDatabase = true;
			accessLogInterceptor.useLogFile = true;
		}
	}

	@Test
	void downloadWritesTheDecryptedAttachment() throws Exception {
		MockHttpSession session = new MockHttpSession();
		// The shared session carries the attachmentPassword that files created, and the download
		// needs it to decrypt the path.
		String files = mvc.perform(as("admin", get("/sp/files.do")).session(session)).andReturn().getResponse().getContentAsString();

		mvc.perform(as("admin", get("/sp/download.do")).session(session)
				.param("fileVirtualPath", new JSONObject(files).getString("fileVirtualPath"))
				.param("fileOrgName", "report.txt")
				.param("customValue", "{\"menucode\":\"M-download\"}")).andExpect(status().isOk());

		// The row holds the decrypted path, the original name, and the menucode taken from the
		// customValue JSON.
		assertEquals(1, awaitCount(1, "select count(*) from attachment_log where att_cd = '/files/report.txt' and att_nm = 'report.txt' and menu_code = 'M-download'"));
	}

	@Test
	void downloadWithoutPasswordInSessionIsRefusedAndWritesNoRow() throws Exception {
		// There is no session here and so no password, so the request is refused with 403 and no
		// row appears.
		mvc.perform(as("admin", get("/sp/download.do")).param("fileVirtualPath", "x").param("fileOrgName", "refused.txt"))
				.andExpect(status().isForbidden());

		assertEquals(0, settledCount("select count(*) from attachment_log where att_nm = 'refused.txt'"));

		MockHttpServletRequest sessionless = new MockHttpServletRequest("GET", "/sp/download.do");
		// Calling postHandle directly on a request with no session must throw
		// AccessDeniedException and must not create a session along the way.
		assertThrows(AccessDeniedException.class, () -> attachmentLogInterceptor.postHandle(sessionless, new MockHttpServletResponse(), null, null));
		assertNull(sessionless.getSession(false));
	}

	@Test
	void exportWritesItsRequest() throws Exception {
		String jsonData = "{\"headers\":[{\"name\":\"id\"}],\"serviceFn\":\"exampleService.findList\",\"params\":{\"q\":\"x\"}}";

		mvc.perform(as("admin", post("/sp/export.do")).param("jsonData", jsonData).param("fileName", "list.xlsx").param("menucode", "M-export"))
				.andExpect(status().isOk());

		// requested_param must store the raw jsonData string unchanged.
		assertEquals(1, awaitCount(1, "select count(*) from export_log where requested_param = ? and file_nm = 'list.xlsx' and menu_code = 'M-export'", jsonData));
	}

	@Test
	void jsonDataThatIsNotAnExportConditionWritesNoRow() throws Exception {
		// jsonData with a field ExportCondition does not have makes perform throw, and no export
		// row is written.
		assertThrows(Exception.class, () -> mvc.perform(as("admin", post("/sp/export.do"))
				.param("jsonData", "{\"unknown\":1}").param("fileName", "bad.xlsx")));

		assertEquals(0, settledCount("select count(*) from export_log where file_nm = 'bad.xlsx'"));
	}
}
