package com.ralsalor.core.exceptions;

import java.util.Locale;

/**
 * A failure with two messages: the internal one, for the log, and an external one that the
 * server's users may be shown, in their language.
 */
public class InstrumentedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * A message for the server's users, formatted in their language.
	 */
	public interface ExternalMessage {
		String format(Locale locale, Object... args);
	}

	private final ExternalMessage externalMessage;
	private final Object[] args;

	public InstrumentedException(String message, Throwable cause, ExternalMessage externalMessage, Object... args) {
		super(message, cause);
		this.externalMessage = externalMessage;
		this.args = args;
	}

	public String getExternalMessage(Locale locale) {
		return externalMessage.format(locale, args);
	}
}
