package com.ralsalor.core.util;

import java.util.Locale;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;

/**
 * The server's audit trail: records the sessions and data accesses that login modules and procedures mark for
 * auditing, and gives the locale in which audited messages are written.
 */
public class Audit {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(Audit.class, RalsalorLogger.MessagesBundles.CORE);

	public void audit(String message) {
		logger.infoNoExternalization("audit", message);
	}

	public Locale getLocale() {
		return Locale.getDefault();
	}
}
