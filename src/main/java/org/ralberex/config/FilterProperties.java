/*
 * Holds the settings that each subclass binds from its own property prefix, each a plain bean
 * property with a getter and setter.
 */
package org.ralberex.config;

import java.util.HashMap;
import java.util.Map;

/** What a servlet filter is registered with: name, URL patterns, init parameters and order. */
public abstract class FilterProperties {
	private String name;
	private String[] urlPatterns = {"/*"};
	private Map<String, String> initParamMap = new HashMap<String, String>();
	/**
	 * Stays 0 when unset.
	 */
	private int order;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String[] getUrlPatterns() {
		return urlPatterns;
	}
	public void setUrlPatterns(String[] urlPatterns) {
		this.urlPatterns = urlPatterns;
	}
	public Map<String, String> getInitParamMap() {
		return initParamMap;
	}
	public void setInitParamMap(Map<String, String> initParamMap) {
		this.initParamMap = initParamMap;
	}
	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
	}
}
