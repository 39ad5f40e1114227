package com.ralsalor.shared.common;

import com.ralsalor.common.i18n.MessageCatalog;
import com.ralsalor.common.i18n.MessageId;

/**
 * Message catalog for the shared common code; message ids are bound from the named resource bundle.
 */
public class Messages extends MessageCatalog {

	private static final String RESOURCE_BUNDLE_NAME = "com.ralsalor.shared.common.messages";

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
		public static MessageId downloading_remote_url;

		static {
			Messages.init();
		}
	}
}
