/*
 * Installs a fresh Env, with its own cache, for each request on the thread that serves it.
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

/**
 * Sets the Env for each request and removes it after.
 */
public class EnvFilter implements Filter {
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		EnvUtils.setEnv(new Env((HttpServletRequest) request, (HttpServletResponse) response,
				request.getServletContext()));
		try {
			chain.doFilter(request, response);
		} finally {
			// The finally clears the thread-local even when the chain throws, so a pooled thread
			// never carries an old request's Env or cache into the next request.
			EnvUtils.setEnv(null);
		}
	}
}
