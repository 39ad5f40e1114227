package com.ralsalor.gadgets.serving.handler.query;

import com.ralsalor.core.exceptions.InstrumentedException;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Messages that tell a client why its JSON request was refused.
 */
public enum JSONMessages implements InstrumentedException.ExternalMessage {
	ILLEGAL_HTTP_REQUEST("Illegal HTTP request.");

	private final String text;

	JSONMessages(String text) {
		this.text = text;
	}

	@Override
	public String format(Locale locale, Object... args) {
		return new MessageFormat(text, locale).format(args);
	}
}
