package org.ralberex.web;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.propertyeditors.CustomDateEditor;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The environment of one request: request, response, beans, parameters and a request cache.
 * Outside a request all three of request, response and servlet context are null.
 */
public class Env {
	final static Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

	final HttpServletRequest request;
	final HttpServletResponse response;
	final ServletContext servletContext;
	final Map<String, Object> cache = new HashMap<String, Object>();

	public Env(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) {
		this.request = request;
		this.response = response;
		this.servletContext = servletContext;
	}

	public HttpServletRequest getRequest() {
		return request;
	}
	public HttpServletResponse getResponse() {
		return response;
	}
	public ServletContext getServletContext() {
		return servletContext;
	}

	public <T> T getBean(Class<T> type) {
		return WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext).getBean(type);
	}

	public HttpMethod getHttpMethod() {
		return HttpMethod.valueOf(request.getMethod());
	}

	public String param(String name) {
		return request.getParameter(name);
	}
	public String param(String name, String defaultValue) {
		String value = request.getParameter(name);
		return value == null ? defaultValue : value;
	}
	public long paramLong(String name) {
		return Long.parseLong(request.getParameter(name));
	}

	/** A new entity of the type with the request parameters on its fields. */
	public <T> T bind(Class<T> type) {
		return bind(type, BeanUtils.instantiateClass(type));
	}

	/** Puts the request parameters on the entity's fields; dates as yyyy-MM-dd HH:mm:ss. */
	public <T> T bind(Class<T> type, Object entity) {
		ServletRequestDataBinder binder = new ServletRequestDataBinder(entity);
		binder.initDirectFieldAccess();
		binder.registerCustomEditor(Date.class, new CustomDateEditor(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"), true));
		binder.bind(request);
		return type.cast(entity);
	}

	/** null when the entity is valid, else one "field message" line per violation. */
	public String validateAll(Object entity) {
		StringBuilder buf = new StringBuilder();
		for (ConstraintViolation<Object> v : VALIDATOR.validate(entity)) {
			buf.append(buf.length() == 0 ? "" : "\n").append(v.getPropertyPath()).append(' ').append(v.getMessage());
		}
		return buf.length() == 0 ? null : buf.toString();
	}

	public Object getCache(String key) {
		return cache.get(key);
	}
	public void setCache(String key, Object value) {
		cache.put(key, value);
	}
}
