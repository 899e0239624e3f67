/*
 * Checks the three log lookup endpoints. An admin gets only the rows for the requested username,
 * newest access_time first. A user without the admin role is refused, and an admin from an address
 * outside the allowed list is refused.
 */
package renlanor.log.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.sql.Timestamp;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import renlanor.log.ExampleHostTest;

class LogLookupTest extends ExampleHostTest {

	/**
	 * Each pair is a lookup URL and the table it reads.
	 */
	private static final String[][] LOOKUPS = {
		{"findListAccessLog.do", "access_log"}, {"findListAttachmentLog.do", "attachment_log"}, {"findListExport.do", "export_log"}};

	private static MockHttpServletRequestBuilder lookUp(String user, String url, String body) {
		return as(user, post("/sp/log/" + url)).contentType(MediaType.APPLICATION_JSON).content(body);
	}

	@Test
	void adminGetsTheUsersRowsOfEachLogNewestFirst() throws Exception {
		for (String[] lookup : LOOKUPS) {
			// Inserts three rows per table: two for "lookup" at 1000 and 2000 ms, and one for
			// another user at 3000 ms, which the filter must drop even though it is the newest.
			jdbc.update("insert into " + lookup[1] + " (log_id, username, access_time) values ('older', 'lookup', ?), ('newer', 'lookup', ?), ('other', 'someone', ?)",
					new Timestamp(1000), new Timestamp(2000), new Timestamp(3000));

			String body = mvc.perform(lookUp("admin", lookup[0], "{\"username\":\"lookup\"}"))
					.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();

			JSONArray rows = new JSONArray(body);
			// Two rows, with "newer" before "older", show that both the username filter and the
			// descending order work.
			assertEquals(2, rows.length(), body);
			assertEquals("newer", rows.getJSONObject(0).get("log_id"));
			assertEquals("older", rows.getJSONObject(1).get("log_id"));
		}
	}

	@Test
	void userWithoutAdminRoleIsRefused() throws Exception {
		for (String[] lookup : LOOKUPS) {
			mvc.perform(lookUp("user", lookup[0], "{}")).andExpect(status().isForbidden());
		}
	}

	@Test
	void adminFromAnAddressNotInTheListIsRefused() throws Exception {
		mvc.perform(lookUp("admin", "findListAccessLog.do", "{}").with(request -> {
			request.setRemoteAddr("192.0.2.1");
			return request;
		})).andExpect(status().isForbidden());
	}
}
