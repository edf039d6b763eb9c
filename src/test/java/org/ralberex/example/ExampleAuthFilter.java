/*
 * A refused POST gets a JSON body with statusCode 301 and a sign-in-again message; any other
 * refused request is redirected to the GeliAuthFacade sign-in URI.
 */
package org.ralberex.example;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ralberex.auth.GeliAuthFacade;
import org.ralberex.web.AbstractAuthFilter;
import org.ralberex.web.EnvUtils;
import org.ralberex.webmvc.JSONBuilder;

/** Application users may read the admin pages; only admins may change them. */
public class ExampleAuthFilter extends AbstractAuthFilter {

	@Override
	public int hasRight(HttpServletRequest req) {
		return DEFAULT_RIGHT;
	}

	@Override
	public void sendAuthFail(HttpServletResponse resp, boolean isPost) throws IOException {
		if (isPost) {
			// Set before getWriter, because the servlet writer's encoding is fixed once the writer
			// is obtained.
			resp.setCharacterEncoding("UTF-8");
			resp.getWriter().println(new JSONBuilder()
				.put("statusCode", 301)
				.put("message", "没有权限或会话已超时，请重新登录")
				.toString());
		} else {
			resp.sendRedirect(EnvUtils.getEnv().getBean(GeliAuthFacade.class).getAuthUri());
		}
	}
}
