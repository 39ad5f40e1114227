package com.ralsalor.common.util;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * An HTTP TRACE request that may carry a body, as HttpUtil builds it when content is given.
 */
public class HttpTraceWithBody extends HttpEntityEnclosingRequestBase {

	public HttpTraceWithBody(URI uri) {
		setURI(uri);
	}

	@Override
	public String getMethod() {
		return "TRACE";
	}
}
