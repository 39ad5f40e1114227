package com.ralsalor.common.util;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * An HTTP GET request that may carry a body, as HttpUtil builds it when content is given.
 */
public class HttpGetWithBody extends HttpEntityEnclosingRequestBase {

	public HttpGetWithBody(URI uri) {
		setURI(uri);
	}

	@Override
	public String getMethod() {
		return "GET";
	}
}
