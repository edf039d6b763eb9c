/*
 * Servlet filter base that guards admin action URLs and leaves the permission check and the
 * failure response to subclasses. Any URI containing "//" or a percent sign is answered with 404
 * before anything else. Only URIs under contextPath/admin/ that end in .do are checked, and admins
 * pass straight through. For everyone else, the subclass's hasRight result decides: allow, refuse,
 * or a default rule that lets non-POST requests through for application users. When the Env has no
 * servlet context, the request is passed on unchecked.
 */
package org.ralberex.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ralberex.auth.GeliAuthFacade;
import org.ralberex.auth.entity.GeliSession;
import org.ralberex.auth.entity.GeliUser;

public abstract class AbstractAuthFilter implements Filter {
	final static Log LOG = LogFactory.getLog(AbstractAuthFilter.class);
	/**
	 * These are the return codes expected from hasRight: HAS_RIGHT allows, HAS_NOT_RIGHT refuses,
	 * and DEFAULT_RIGHT falls back to the application-user check.
	 */
	public final static int HAS_RIGHT = 2;
	public final static int HAS_NOT_RIGHT = 1;
	public final static int DEFAULT_RIGHT = 0;
	
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) 
			throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response; 
		String uri = req.getRequestURI();
		// The prefix and suffix test below compares the raw URI text, so URIs with percent escapes
		// or doubled slashes are refused here instead of being matched.
		if (uri.indexOf("//") > -1 || uri.indexOf('%') > -1){
			resp.setStatus(404);
			resp.getWriter().println("//Not Found");
			return;
		}
		
		Env env = EnvUtils.getEnv();
		if (env.getServletContext() == null){
			chain.doFilter(request, response);
			return;
		}
		
		GeliAuthFacade authFacade = env.getBean(GeliAuthFacade.class);
		// With context path /app, /app/admin/geliacl/create.do is checked, while
		// /app/admin/index.jsp passes straight through.
		String adminPrefix = env.getServletContext().getContextPath() + "/admin/";
		if (uri.startsWith(adminPrefix) && uri.endsWith(".do")){
			if (!authFacade.isAdmin()){
				HttpMethod method = env.getHttpMethod();
				switch(this.hasRight(req)){
				case HAS_NOT_RIGHT:
					if (method == HttpMethod.POST){
						sendAuthFail(resp, true);
					}else{
						sendAuthFail(resp, false);
					}
					break;
				case HAS_RIGHT:
					chain.doFilter(request, response);
					break;
				case DEFAULT_RIGHT:
					// Under the default rule a POST is always refused; other methods pass only
					// when a current user exists and is an application user.
					if (method == HttpMethod.POST){
						sendAuthFail(resp, true);
					}else{
						GeliUser user = GeliSession.getCurrentUser();
						if (user != null && authFacade.isApplicationUser(user.getUserId())){
							chain.doFilter(request, response);
						}else{
							sendAuthFail(resp, false);
						}
					}
					break;
				// Any other return value is logged and treated as a refusal.
				default:
					LOG.error("Invalid result by hasRight，must one of: -1, 0, 1");
					sendAuthFail(resp, false);
					break;
				}
				// Returning here keeps chain.doFilter from running a second time after the
				// decision above.
				return;
			}
		}
		
		chain.doFilter(request, response);
	}

	public abstract void sendAuthFail(HttpServletResponse resp, boolean isPost) throws IOException;
	
	public abstract int hasRight(HttpServletRequest req);

}
