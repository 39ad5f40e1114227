package com.ralsalor.gadgets;

import com.ralsalor.gadgets.utils.GadgetsMessages;

import java.util.Locale;

/**
 * An application failure with a message for the log and a message for the user of the
 * application, in the user's language.
 */
public class GadgetInstumentedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final GadgetsMessages externalMessage;
	private final Object[] args;

	public GadgetInstumentedException(String message, Throwable cause, GadgetsMessages externalMessage, Object... args) {
		super(message, cause);
		this.externalMessage = externalMessage;
		this.args = args;
	}

	public String getExternalMessage(Locale locale) {
		return externalMessage.format(locale, args);
	}
}
