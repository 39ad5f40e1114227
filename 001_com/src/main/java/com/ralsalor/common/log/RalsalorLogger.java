package com.ralsalor.common.log;

import com.ralsalor.common.i18n.MessageId;

import java.text.MessageFormat;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base of the loggers: gives access to the formatter of a message bundle.
 */
public abstract class RalsalorLogger {

	/**
	 * Each constant holds a resource bundle base name, passed to ResourceBundle.getBundle.
	 */
	public static enum MessagesBundles {
		CORE("com.ralsalor.core.messages"),
		SHARED_COMMON("com.ralsalor.shared.common.messages"),
		EXTENSION_API("com.ralsalor.extension.api.messages"),
		BUILD_TOOLS_SERVER_BUNDLE("com.ralsalor.build.tools.server.messages");

		private final String baseName;

		MessagesBundles(String baseName) {
			this.baseName = baseName;
		}

		public String getBaseName() {
			return baseName;
		}
	}

	private final MessageFormatter formatter;

	protected RalsalorLogger(Class<?> loggingClass, MessagesBundles messagesBundle) {
		this.formatter = MessageFormatter.getFormatter(loggingClass, messagesBundle);
	}

	public MessageFormatter getFormatter() {
		return formatter;
	}

	/**
	 * Formats messages from a bundle. One formatter per bundle; the class loader of the first
	 * logging class and the default locale at that time are kept.
	 */
	public static class MessageFormatter {

		private static final Map<MessagesBundles, MessageFormatter> formatters =
				new EnumMap<MessagesBundles, MessageFormatter>(MessagesBundles.class);

		private final ResourceBundle bundle;

		private MessageFormatter(ResourceBundle bundle) {
			this.bundle = bundle;
		}

		static synchronized MessageFormatter getFormatter(Class<?> loggingClass, MessagesBundles messagesBundle) {
			MessageFormatter result = formatters.get(messagesBundle);
			if (result == null) {
				result = new MessageFormatter(lookup(messagesBundle.getBaseName(), loggingClass.getClassLoader()));
				formatters.put(messagesBundle, result);
			}
			return result;
		}

		private static ResourceBundle lookup(String baseName, ClassLoader loader) {
			try {
				return ResourceBundle.getBundle(baseName, Locale.getDefault(), loader);
			} catch (MissingResourceException e) {
				return null;
			}
		}

		/**
		 * The text of messageId from its catalog's bundle, formatted with params.
		 */
		public String format(MessageId messageId, Object... params) {
			return format(lookup(messageId.getBundleBaseName(), messageId.getCatalogClass().getClassLoader()),
					messageId.getKey(), params);
		}

		/**
		 * The text of key from this formatter's bundle, formatted with params. A key that the
		 * bundle does not hold is taken as the text itself.
		 */
		public String format(String key, Object... params) {
			return format(bundle, key, params);
		}

		private static String format(ResourceBundle bundle, String key, Object... params) {
			String text = key != null && bundle != null && bundle.containsKey(key) ? bundle.getString(key) : key;
			if (text == null || params == null || params.length == 0) {
				// Without parameters the text is returned as written.
				return text;
			}
			try {
				return MessageFormat.format(text, params);
			} catch (IllegalArgumentException e) {
				return text;
			}
		}
	}
}
