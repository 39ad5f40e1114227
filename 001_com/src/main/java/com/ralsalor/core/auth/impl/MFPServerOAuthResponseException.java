package com.ralsalor.core.auth.impl;

import com.ralsalor.adapters.rest.api.MFPServerOAuthException;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * An OAuth failure answered by a resource that an adapter called: the failure is passed on to the
 * adapter's own client as it came.
 */
public class MFPServerOAuthResponseException extends MFPServerOAuthException {

	private static final long serialVersionUID = 1L;

	private final int status;
	private final Header[] headers;
	private final String body;

	public MFPServerOAuthResponseException(HttpResponse response) throws IOException {
		super("OAuth failure: " + response.getStatusLine());
		this.status = response.getStatusLine().getStatusCode();
		this.headers = response.getHeaders("WWW-Authenticate");
		this.body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
	}

	@Override
	public void writeOAuthFailureResponse(HttpServletResponse resp) throws IOException {
		resp.setStatus(status);
		for (Header header : headers)
			resp.addHeader(header.getName(), header.getValue());
		writeTextToResponse(resp, body);
	}
}
