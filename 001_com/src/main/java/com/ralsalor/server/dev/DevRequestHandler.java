package com.ralsalor.server.dev;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Abstraction for handling dev requests from the <code>DevRootServlet</code>
 */
public interface DevRequestHandler {

	void handle(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;

}
