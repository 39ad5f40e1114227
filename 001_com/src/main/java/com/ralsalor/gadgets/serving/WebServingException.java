package com.ralsalor.gadgets.serving;

/**
 * A web resource request that cannot be served; WebServingServletBase answers it with its HTTP
 * status and message.
 */
public class WebServingException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int httpStatusCode;

	public WebServingException(int httpStatusCode, String message) {
		super(message);
		this.httpStatusCode = httpStatusCode;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}
}
