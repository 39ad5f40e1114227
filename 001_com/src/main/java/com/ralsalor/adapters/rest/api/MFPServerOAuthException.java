package com.ralsalor.adapters.rest.api;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

/**
 * Thrown when an OAuth request to the server fails.
 *
 */
public abstract class MFPServerOAuthException extends
		MFPServerOperationException {

	private static final long serialVersionUID = 1L;

	public MFPServerOAuthException(String msg) {
		super(msg);
	}

	/**
	 * Uses getOutputStream, so it fails if the response writer was already taken. Closing the
	 * PrintWriter closes the response stream, so nothing can be written afterwards.
	 */
	protected void writeTextToResponse(HttpServletResponse resp, String text) throws IOException{
		resp.setContentType("text/plain; charset=UTF-8");
		ServletOutputStream os = resp.getOutputStream();
	    PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));
	    pw.println(text);
	    pw.flush();
	    pw.close();
	}

	
	/**
	 * Write the exception information to the response.
	 * @param resp
	 * @throws IOException 
	 */
	public abstract void writeOAuthFailureResponse(HttpServletResponse resp) throws IOException; 
	
}
