/*
 * Checks how GeliAuthFacade decodes text: each "user" line starts a new map, the indented
 * key=value lines after it fill that map, and both empty and null text give no user.
 */
package org.ralberex.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GeliAuthFacadeTest {

	@Test
	void decodeListReadsEachUserWithItsFlags() {
		// Two user blocks: id is read into a Long under userId, the words true and false become
		// Booleans, and isSafe is stored under the key safe.
		List<Map<String, Object>> users = GeliAuthFacade.decodeList("user\n    id=1\n    account=a\n    name=甲\n"
				+ "    parttime=true\n    isSafe=false\nuser\n    id=200\n    department=d\n");
		assertEquals(2, users.size());
		assertEquals(1L, users.get(0).get("userId"));
		assertEquals("甲", users.get(0).get("name"));
		assertEquals(Boolean.TRUE, users.get(0).get("parttime"));
		assertEquals(Boolean.FALSE, users.get(0).get("safe"));
		assertEquals(200L, users.get(1).get("userId"));
		assertEquals("d", users.get(1).get("department"));
	}

	@Test
	void emptyTextHasNoUser() {
		// Empty text gives an empty list from decodeList, but a null from decode.
		assertTrue(GeliAuthFacade.decodeList("").isEmpty());
		assertNull(GeliAuthFacade.decode(""));
		assertNull(GeliAuthFacade.decode(null));
	}
}
