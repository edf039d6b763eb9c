/*
 * Holds the pcgroup lookup tables as a map from table name to a code-to-label map;
 * GeliAutoConfiguration passes them to Select. The constructor seeds two tables, site and
 * category, and setData replaces the whole map.
 */
package org.ralberex.config;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "pcgroup")
public class PcGroupProperties {

	public PcGroupProperties() {
		// Field initializers run before the constructor body, so data is already a HashMap here
		// even though it is declared below.
		Map<String,String> site=new HashMap<String,String>();
		site.put("pconline", "太平洋电脑网");
		site.put("pcauto", "太平洋汽车网");
		site.put("pclady", "太平洋女性网");
		site.put("pchouse", "太平洋家居网");
		site.put("pcbaby", "太平洋亲子网");
		data.put("site", site);
		Map<String,String> category=new HashMap<String,String>();
		category.put("guangzhou", "广州");
		category.put("beiing", "北京");
		category.put("shanghai", "上海");
		data.put("category", category);
	}

	private Map<String, Map<String, String>> data = new HashMap<String, Map<String, String>>();

	public Map<String, Map<String, String>> getData() {
		return data;
	}

	public void setData(Map<String, Map<String, String>> data) {
		this.data = data;
	}
	

}
