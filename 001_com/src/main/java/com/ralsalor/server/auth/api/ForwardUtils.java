/*
 * Forwards a request to a path inside the current web application, and fails when the container
 * can't dispatch there.
 */
package com.ralsalor.server.auth.api;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Forwards a request to a page of this web application.
 */
public class ForwardUtils {

	public static void forwardToUrl(String url, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// Makes the path context-relative: "login.html" and "/login.html" both become
		// "/login.html".
		RequestDispatcher dispatcher = request.getServletContext().getRequestDispatcher(url.startsWith("/") ? url : "/" + url);
		// The container returns no dispatcher for a path it can't serve, so this is reported as an
		// error instead of failing later.
		if (dispatcher == null)
			throw new ServletException("No page at " + url);
		dispatcher.forward(request, response);
	}
}
