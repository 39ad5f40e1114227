/*
 * Adapts java.util.logging to the message catalogs. Each public method picks a level and forwards
 * to one of three private helpers. The helpers check isLoggable before any formatting and then
 * call logp, with the logger's name as the source class. The MessageId and key forms format
 * through the MessageFormatter inherited from RalsalorLogger, and the plain-text forms skip
 * formatting. entering, exiting and throwing go straight to the Logger.
 */
package com.ralsalor.common.log;

import com.ralsalor.common.i18n.MessageId;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A logger that wraps java.util.logging.Logger, named after the logging class. Messages are given
 * by MessageId or by bundle key (a key the bundle does not hold is logged as text); the
 * NoExternalization forms take plain text. debug is FINE, entering, exiting and throwing are
 * FINER, trace is FINEST.
 */
public class RalsalorServerLogger extends RalsalorLogger {

	/**
	 * Obtained by the logging class's name, so levels and handlers configured for that name, or
	 * for its package parents, apply to every message of this wrapper.
	 */
	private final Logger logger;

	public RalsalorServerLogger(Class<?> loggingClass, MessagesBundles messagesBundle) {
		// The superclass resolves the formatter first. Formatters are shared per bundle, so the
		// class loader of whichever class first asked for this bundle is the one whose bundle is
		// used.
		super(loggingClass, messagesBundle);
		logger = Logger.getLogger(loggingClass.getName());
	}

	private void log(Level level, Throwable t, String sourceMethod, MessageId messageId, Object... params) {
		// Checking the level first skips the catalog lookup and the MessageFormat work for
		// disabled levels. t may be null, and the record then carries no throwable.
		if (logger.isLoggable(level)) {
			logger.logp(level, logger.getName(), sourceMethod, getFormatter().format(messageId, params), t);
		}
	}

	private void log(Level level, Throwable t, String sourceMethod, String key, Object... params) {
		// A key missing from the bundle is logged as the key text itself. With params present,
		// that text still goes through MessageFormat, and it is returned unformatted if
		// MessageFormat rejects it as a pattern.
		if (logger.isLoggable(level)) {
			logger.logp(level, logger.getName(), sourceMethod, getFormatter().format(key, params), t);
		}
	}

	private void logText(Level level, Throwable t, String sourceMethod, String message) {
		// No bundle lookup or formatting happens here; the message goes to logp as given.
		if (logger.isLoggable(level)) {
			logger.logp(level, logger.getName(), sourceMethod, message, t);
		}
	}

	/**
	 * Lets callers skip building costly arguments for the debug methods, which log at FINE.
	 */
	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public boolean isInfoEnabled() {
		return logger.isLoggable(Level.INFO);
	}

	public boolean isTraceEnabled() {
		return logger.isLoggable(Level.FINEST);
	}

	public void debug(String sourceMethod, String key, Object... params) {
		log(Level.FINE, null, sourceMethod, key, params);
	}

	public void debug(Throwable t, String sourceMethod, String key, Object... params) {
		log(Level.FINE, t, sourceMethod, key, params);
	}

	public void debugWithI18N(String sourceMethod, MessageId messageId, Object... params) {
		log(Level.FINE, null, sourceMethod, messageId, params);
	}

	public void debugWithI18N(Throwable t, String sourceMethod, MessageId messageId, Object... params) {
		log(Level.FINE, t, sourceMethod, messageId, params);
	}

	public void info(String sourceMethod, MessageId messageId, Object... params) {
		log(Level.INFO, null, sourceMethod, messageId, params);
	}

	public void info(String sourceMethod, String key, Object... params) {
		log(Level.INFO, null, sourceMethod, key, params);
	}

	public void infoNoExternalization(String sourceMethod, String message) {
		logText(Level.INFO, null, sourceMethod, message);
	}

	public void warn(String sourceMethod, MessageId messageId, Object... params) {
		log(Level.WARNING, null, sourceMethod, messageId, params);
	}

	public void warn(Throwable t, String sourceMethod, MessageId messageId, Object... params) {
		log(Level.WARNING, t, sourceMethod, messageId, params);
	}

	public void warn(String sourceMethod, String key, Object... params) {
		log(Level.WARNING, null, sourceMethod, key, params);
	}

	public void warn(Throwable t, String sourceMethod, String key, Object... params) {
		log(Level.WARNING, t, sourceMethod, key, params);
	}

	public void warnNoExternalization(String sourceMethod, String message) {
		logText(Level.WARNING, null, sourceMethod, message);
	}

	public void warnNoExternalization(Throwable t, String sourceMethod, String message) {
		logText(Level.WARNING, t, sourceMethod, message);
	}

	public void error(String sourceMethod, MessageId messageId, Object... params) {
		log(Level.SEVERE, null, sourceMethod, messageId, params);
	}

	public void error(Throwable t, String sourceMethod, MessageId messageId, Object... params) {
		log(Level.SEVERE, t, sourceMethod, messageId, params);
	}

	public void error(String sourceMethod, String key, Object... params) {
		log(Level.SEVERE, null, sourceMethod, key, params);
	}

	public void error(Throwable t, String sourceMethod, String key, Object... params) {
		log(Level.SEVERE, t, sourceMethod, key, params);
	}

	public void errorNoExternalization(String sourceMethod, String message) {
		logText(Level.SEVERE, null, sourceMethod, message);
	}

	public void errorNoExternalization(Throwable t, String sourceMethod, String message) {
		logText(Level.SEVERE, t, sourceMethod, message);
	}

	/**
	 * Logs an error description that is already built, as it stands.
	 */
	public void errorToErrorHandler(String sourceMethod, String errorDescription) {
		// The text lands at SEVERE exactly as errorNoExternalization would log it without a
		// throwable.
		logText(Level.SEVERE, null, sourceMethod, errorDescription);
	}

	public void trace(String sourceMethod, String message) {
		logText(Level.FINEST, null, sourceMethod, message);
	}

	public void entering(String sourceMethod) {
		// Goes through Logger.entering, which logs an ENTRY record at FINER and does its own level
		// check instead of the helpers above.
		logger.entering(logger.getName(), sourceMethod);
	}

	public void exiting(String sourceMethod) {
		logger.exiting(logger.getName(), sourceMethod);
	}

	/**
	 * Records the throwable at FINER, so it shows only when FINER is enabled for this logger; use
	 * warn or error when a failure must be seen.
	 */
	public void throwing(String sourceMethod, Throwable t) {
		logger.throwing(logger.getName(), sourceMethod, t);
	}
}
