/*
 * Collects name/value pairs in an insertion-ordered map and turns them into one flat JSON object
 * with a shared Jackson ObjectMapper when toString is called, so keys appear in the order they
 * were first put.
 */
package org.ralberex.webmvc;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Builds a JSON object reply, such as {"statusCode":200,"message":"操作成功"}.
 */
public class JSONBuilder {
	final static ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * Putting a name again replaces its value but keeps its first position, because LinkedHashMap
	 * order does not change on re-insertion.
	 */
	final Map<String, Object> map = new LinkedHashMap<String, Object>();

	public JSONBuilder put(String name, Object value) {
		map.put(name, value);
		return this;
	}

	@Override
	public String toString() {
		try {
			return MAPPER.writeValueAsString(map);
		} catch (JsonProcessingException ex) {
			// The checked Jackson exception is wrapped, since toString cannot declare it.
			throw new IllegalStateException(ex);
		}
	}
}
