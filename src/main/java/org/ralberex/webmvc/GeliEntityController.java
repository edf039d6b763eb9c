/*
 * Routes admin requests of the form /admin/geli<name>/<action>.do to a shared handler. Each action
 * first resolves the entity type from the path segment through GeliOrm, then passes the request,
 * the response and that type to the matching GeliWebHandler method. The same URL can run different
 * actions: create.do and update.do use GET for the form and POST for the submission.
 */
package org.ralberex.webmvc;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ralberex.dao.GeliOrm;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/admin")
public class GeliEntityController {
	@Autowired
	private GeliOrm geliOrm;
	@Autowired
	private GeliWebHandler geliWebHandler;
	
	
	/**
	 * uri is like /app/admin/geliXXXX/list.do
	 */
	@RequestMapping("/geli*/list.do")
	public String list(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Class<?> type = matchEntity(request);
		geliWebHandler.list(request, response, type);
		
		// A null view name with a response parameter tells Spring MVC that the handler has already
		// written the response.
		return null;
	}
	
	@RequestMapping(value="/geli*/create.do", method=RequestMethod.GET)
	public String showCreate(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Class<?> type = matchEntity(request);
		geliWebHandler.showCreate(request, response, type);
		
		return null;
	}
	
	/**
	 * Same URL as showCreate; only the POST method reaches this one.
	 */
	@RequestMapping(value="/geli*/create.do", method=RequestMethod.POST)
	public String doCreate(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Class<?> type = matchEntity(request);
		geliWebHandler.create(request, response, type);
		
		return null;
	}
	
	@RequestMapping(value="/geli*/update.do", method=RequestMethod.GET)
	public String showUpdate(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Class<?> type = matchEntity(request);
		geliWebHandler.showUpdate(request, response, type);
		
		return null;
	}
	
	
	@RequestMapping(value="/geli*/update.do", method=RequestMethod.POST)
	public String update(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Class<?> type = matchEntity(request);
		geliWebHandler.update(request, response, type);
		
		return null;
	}
	
	/**
	 * Delete accepts POST as well as DELETE, so plain HTML forms can call it.
	 */
	@RequestMapping(value="/geli*/delete.do", method={RequestMethod.POST, RequestMethod.DELETE})
	public String delete(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Class<?> type = matchEntity(request);
		geliWebHandler.delete(request, response, type);
		
		return null;
	}
	
	
	@RequestMapping(value="/geli*/select.do", method={RequestMethod.POST, RequestMethod.GET})
	public String select(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Class<?> type = matchEntity(request);
		geliWebHandler.select(request, response, type);
		
		return null;
	}
	
	/**
	 * uri is like /app/admin/geliXX/...
	 */
	private Class<?> matchEntity(HttpServletRequest req) {
		String uri = req.getRequestURI();
		int len = req.getContextPath().length();
		
		// Returns null unless "/admin/" starts right after the context path.
		if (uri.indexOf("/admin/") != len) return null;
		int p = uri.indexOf('/', len + 7);
		// Takes the text between "/admin/" and the next slash and upper-cases it. For example,
		// with context "/app" and uri "/app/admin/geliUser/list.do", len is 4, the segment starts
		// at index 11, and the result is "GELIUSER".
		String entity = uri.substring(len + 7, p).toUpperCase();
		
		return geliOrm.getEntityType(entity);
	}
}
