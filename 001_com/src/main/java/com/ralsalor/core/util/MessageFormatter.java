package com.ralsalor.core.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * One message of a resource bundle, formatted in the language that a request asks for.
 */
public class MessageFormatter {

	private final String bundleName;
	private final String key;
	private final Object[] arguments;

	public MessageFormatter(String bundleName, String key, Object... arguments) {
		this.bundleName = bundleName;
		this.key = key;
		this.arguments = arguments;
	}

	public String format(Locale locale) {
		ResourceBundle bundle = ResourceBundle.getBundle(bundleName, locale, MessageFormatter.class.getClassLoader());
		return new MessageFormat(bundle.getString(key), locale).format(arguments);
	}
}
