package com.ralsalor.common.util;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * An HTTP DELETE request that may carry a body, as HttpUtil builds it when content is given.
 */
public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {

	public HttpDeleteWithBody(URI uri) {
		setURI(uri);
	}

	@Override
	public String getMethod() {
		return "DELETE";
	}
}
