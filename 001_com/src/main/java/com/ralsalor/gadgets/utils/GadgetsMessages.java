/*
 * Each constant holds a MessageFormat pattern, and format fills its placeholders with the
 * arguments in the given locale.
 */
package com.ralsalor.gadgets.utils;

import com.ralsalor.core.exceptions.InstrumentedException;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Messages about applications that are shown to their users.
 */
public enum GadgetsMessages implements InstrumentedException.ExternalMessage {
	/**
	 * The doubled quotes print as single quotes around the id, because MessageFormat reads a lone
	 * quote as an escape.
	 */
	GADGET_NOT_FOUND("There is no application with the id ''{0}''."),
	GADGET_APPLICATION_FILE_NOT_FOUND("The main file of the application does not exist."),
	USER_INSTANCE_ACCESS_VIOLATION_LOGIN_MSG("Your session is no longer valid. Please log in again.");

	private final String text;

	GadgetsMessages(String text) {
		this.text = text;
	}

	@Override
	public String format(Locale locale, Object... args) {
		return new MessageFormat(text, locale).format(args);
	}
}
