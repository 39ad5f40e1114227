package com.ralsalor.gadgets.serving.handler.query;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Messages that tell a client why its JSON request was refused.
 */
public enum JSONMessages {
	ILLEGAL_HTTP_REQUEST("Illegal HTTP request: {0}");

	private final String text;

	JSONMessages(String text) {
		this.text = text;
	}

	public String format(Locale locale, Object... args) {
		return new MessageFormat(text, locale).format(args);
	}
}
