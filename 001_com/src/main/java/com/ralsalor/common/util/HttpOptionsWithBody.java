package com.ralsalor.common.util;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * An HTTP OPTIONS request that may carry a body, as HttpUtil builds it when content is given.
 */
public class HttpOptionsWithBody extends HttpEntityEnclosingRequestBase {

	public HttpOptionsWithBody(URI uri) {
		setURI(uri);
	}

	@Override
	public String getMethod() {
		return "OPTIONS";
	}
}
