/*
 * Represents a login session stored in gl_session and tied to the browser by an HttpOnly cookie,
 * geli-session. recognize resolves the session for a request: it checks a request attribute first,
 * then reads the cookie id and loads the row, caching a hit on the request. A cookie whose id has
 * no row is expired. saveSession inserts the row and then sets the cookie; clearSession deletes
 * the row and always expires the cookie. getUser loads the user lazily from userId.
 */
package org.ralberex.auth.entity;

import java.io.Serializable;
import java.util.Date;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ralberex.dao.Entity;
import org.ralberex.dao.GeliDao;
import org.ralberex.dao.GeliUtils;
import org.ralberex.dao.Id;
import org.ralberex.dao.Label;
import org.ralberex.web.EnvUtils;
import org.springframework.dao.EmptyResultDataAccessException;

@Entity(tableName = "gl_session")
@Label("会话")
public class GeliSession implements Serializable {
	/**
	 * Request attribute key that lets repeated recognize calls in one request skip the cookie scan
	 * and the DAO lookup.
	 */
	public static final String GELI_SESSION = "__GELI_SESSION__";
	public static final String GELI_SESSION_COOKIE = "geli-session";

	@Id
	String sessionId;
	long userId;
	Date createAt;

	GeliUser user;

	public Date getCreateAt() {
		return createAt;
	} 
	public void setCreateAt(Date createAt) {
		this.createAt = createAt;
	} 
	public GeliUser getUser() {
		// A userId of 0 means no user. Once loaded, the user is kept in the field.
		if (user == null && userId != 0) {
			user = GeliUtils.getDao().find(GeliUser.class, userId);
		}
		return user;
	} 
	/**
	 * Replaces only the cached user object; userId is left unchanged.
	 */
	public void setAuthUser(GeliUser user) {
		this.user = user;
	} 
	public long getUserId() {
		return userId;
	} 
	public void setUserId(long userId) {
		this.userId = userId;
	} 
	public String getSessionId() {
		return sessionId;
	} 
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	} 
	public static GeliUser getCurrentUser() {
		GeliSession session = GeliSession.recognize(
				EnvUtils.getEnv().getRequest(), EnvUtils.getEnv().getResponse());
		if (session != null)
			return session.getUser();
		else
			return null;
	} 
	public static void saveSession(GeliSession session, HttpServletResponse response) {
		GeliDao dao = GeliUtils.getDao();
		// The row is created before the cookie is issued. With no max age set, the cookie ends
		// when the browser closes.
		dao.create(session);
		Cookie cookie = new Cookie(GELI_SESSION_COOKIE, session.getSessionId());
		cookie.setHttpOnly(true);
		cookie.setPath("/");
		response.addCookie(cookie);
	} 
	public static GeliSession recognize(HttpServletRequest request, HttpServletResponse response) {
		GeliSession session = (GeliSession) request
				.getAttribute(GELI_SESSION);
		if (session != null) {
			return session;
		}

		Cookie[] cookies = request.getCookies();
		String sessionId = null;
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (GELI_SESSION_COOKIE.equals(cookie.getName())) {
					sessionId = cookie.getValue();
					break;
				}
			}
		}
		// 会话号只从 cookie 读取
		if (sessionId == null) {
			return null; 
		} 
		GeliDao dao = GeliUtils.getDao();
		try {
			// A missing row throws here; swallowing the exception lets it fall through as a null
			// session.
			session = dao.find(GeliSession.class, sessionId);
		}catch(EmptyResultDataAccessException e) {
		} 
		if (session == null) {
			// An empty value, the same "/" path, and max age 0 make the browser drop the stale
			// cookie.
			Cookie cookie = new Cookie(GELI_SESSION_COOKIE, "");
			cookie.setPath("/");
			cookie.setMaxAge(0);
			response.addCookie(cookie);
		} else {
			request.setAttribute(GELI_SESSION, session);
		} 
		return session;

	} 
	public static void clearSession(HttpServletRequest request, HttpServletResponse response) {
		GeliSession session = GeliSession.recognize(request, response);
		if (session != null) {
			GeliUtils.getDao().delete(session, session.getSessionId());
		} 
		// The cookie is expired even when no session was found.
		Cookie cookie = new Cookie(GELI_SESSION_COOKIE, "");
		cookie.setPath("/");
		cookie.setMaxAge(0);
		response.addCookie(cookie);
	}


}
