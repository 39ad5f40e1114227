package com.ralsalor.extension.api;

import com.ralsalor.common.i18n.MessageCatalog;
import com.ralsalor.common.i18n.MessageId;

/**
 * Message catalog for the extension API; message ids are bound from the named resource bundle.
 */
public class Messages extends MessageCatalog {

	private static final String RESOURCE_BUNDLE_NAME = "com.ralsalor.extension.api.messages";

	static {
		init();
	}

	static int init() {
		return initializeMessages(RESOURCE_BUNDLE_NAME, Messages.class);
	}

	private Messages() {
		// Do not instantiate
	}

	public static class logger {
		public static MessageId badToken, jmxErrorMessage, jmxWarningMessage, jmxInfoMessage;

		static {
			Messages.init();
		}
	}
}
