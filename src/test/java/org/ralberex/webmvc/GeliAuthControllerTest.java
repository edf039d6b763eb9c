/*
 * Feeds parseUsers one complete selectAdmin('7','u1','Name') call and one cut off before its
 * closing marker, and expects only the first back, as an id, account, name array.
 */
package org.ralberex.webmvc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class GeliAuthControllerTest {

	@Test
	void parseUsersStopsAtACallWithoutClosingMarker() {
		List<Object[]> users = GeliAuthController.parseUsers(
				"<a onclick=\"selectAdmin('7','u1','Name')\">u1</a><a onclick=\"selectAdmin('8','u2'");
		assertEquals(1, users.size());
		assertArrayEquals(new Object[] {"7", "u1", "Name"}, users.get(0));
	}
}
