package org.ralberex.dao;

import java.util.Map;

/**
 * Option lists by field name (pcgroup.data): an entity form shows a field named after a key as a
 * select of its options.
 */
public class Select {
	Map<String, Map<String, String>> data;

	public Map<String, Map<String, String>> getData() {
		return data;
	}

	public void setData(Map<String, Map<String, String>> data) {
		this.data = data;
	}
}
