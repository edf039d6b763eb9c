/*
 * Signs users in from the security server: login.do trades the st parameter through GeliAuthFacade
 * for the user's id, account and name, opens a fresh GeliSession and redirects to the admin user
 * list, while logout.do clears that session. A null auth result and a logout both end with a
 * redirect to the sign-in URI.
 */
package org.ralberex.example;

import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ralberex.auth.GeliAuthFacade;
import org.ralberex.auth.entity.GeliSession;
import org.ralberex.auth.entity.GeliUser;
import org.ralberex.dao.GeliDao;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

/** Signs in with the security server's token (st) and signs out. */
@Controller
public class LoginController {
	@Autowired
	private GeliAuthFacade authFacade;
	@Autowired
	private GeliDao geliDao;

	@GetMapping("/login.do")
	public String login(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		Map<String, Object> result = authFacade.getAuthResult(req.getParameter("st"));
		if (result == null) {
			resp.sendRedirect(authFacade.getAuthUri());
			return null;
		}
		long userId = (Long) result.get("userId");
		// Adds the user to gl_user only on first sign-in; an existing row keeps its stored account
		// and name.
		if (geliDao.count("select count(*) from gl_user where userId = ?", userId) < 1) {
			GeliUser user = new GeliUser();
			user.setUserId(userId);
			user.setAccount((String) result.get("account"));
			user.setName((String) result.get("name"));
			geliDao.create(user);
		}
		GeliSession session = new GeliSession();
		// Each login gets a new random session id, so an earlier session id is not carried over.
		session.setSessionId(UUID.randomUUID().toString());
		session.setUserId(userId);
		GeliSession.saveSession(session, resp);
		resp.sendRedirect(req.getContextPath() + "/admin/geliuser/list.do");
		return null;
	}

	@GetMapping("/logout.do")
	public String logout(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		GeliSession.clearSession(req, resp);
		resp.sendRedirect(authFacade.getAuthUri());
		return null;
	}
}
