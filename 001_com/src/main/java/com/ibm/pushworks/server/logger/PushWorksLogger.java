/*
 * Logs through a java.util.logging Logger named after the calling class, mapping error, warn,
 * info, debug and trace onto SEVERE, WARNING, INFO, FINE and FINEST. Methods taking a message ID
 * resolve it through the shared formatter, while overloads taking a plain message log it as given.
 * Each call tests the level first, so no formatting happens when that level is off.
 */
package com.ibm.pushworks.server.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A logger class that wraps java.util.logging.Logger and matches the Logger interface
 */
public class PushWorksLogger extends BaseLogger {

    private final Logger logger;

    public PushWorksLogger(Class loggingClass, MessagesBundles messageBundle) {
        super(loggingClass, messageBundle);
        // logp passes this name as the source class, so records name the logging class rather than
        // this wrapper.
        logger = Logger.getLogger(loggingClass.getName());
    }

    public void error(final Throwable e, final String sourceMethod, final String messageId,
                      final Object... param) {
        if (logger.isLoggable(Level.SEVERE)) {
            // The throwable is attached to the log record, not formatted into the message text.
            logger.logp(Level.SEVERE, logger.getName(), sourceMethod, getFormatter().format(messageId,
                    param), e);
        }
    }

    public void error(final String sourceMethod, final String messageId, final Object... param) {
        if (logger.isLoggable(Level.SEVERE)) {
            logger.logp(Level.SEVERE, logger.getName(), sourceMethod, getFormatter().format(messageId,
                    param));
        }
    }

    public void warn(final Throwable e, final String sourceMethod, final String messageId,
                     final Object... param) {
        if (logger.isLoggable(Level.WARNING)) {
            logger.logp(Level.WARNING, logger.getName(), sourceMethod, getFormatter().format(messageId,
                    param), e);
        }
    }

    public void warn(final String sourceMethod, final String messageId, final Object... param) {
        if (logger.isLoggable(Level.WARNING)) {
            logger.logp(Level.WARNING, logger.getName(), sourceMethod, getFormatter().format(messageId,
                    param));
        }
    }

    public boolean isInfoEnabled() {
        return logger.isLoggable(Level.INFO);
    }

    public void info(final String sourceMethod, final String messageId, final Object... param) {
        if (logger.isLoggable(Level.INFO)) {
            logger.logp(Level.INFO, logger.getName(), sourceMethod, getFormatter().format(messageId,
                    param));
        }
    }


    /**
     * Lets callers skip building a costly debug string when FINE is off.
     */
    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void debug(String sourceMethod, String message) {
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, logger.getName(), sourceMethod, message);
        }

    }

    public void debug(Throwable e, String sourceMethod, String message) {
        // SEVERE ranks above FINE, so whenever FINE is loggable SEVERE is too, and the FINE test
        // alone decides.
        if (logger.isLoggable(Level.FINE) && logger.isLoggable(Level.SEVERE)) {
            logger.logp(Level.FINE, logger.getName(), sourceMethod, message, e);
        }

    }

    public void debug(final String sourceMethod, final String messageId, final Object... param) {
        if (logger.isLoggable(Level.FINE) && logger.isLoggable(Level.SEVERE)) {
            logger.logp(Level.FINE, logger.getName(), sourceMethod, getFormatter().format(messageId,
                    param));
        }
    }

    public void trace(String sourceMethod, String message) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.logp(Level.FINEST, logger.getName(), sourceMethod, message);
        }

    }

    /**
     * entering and exiting log at FINER through the Logger's own methods, which write ENTRY and
     * RETURN records.
     */
    public void entering(String sourceMethod) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(logger.getName(), sourceMethod);
        }
    }

    public void exiting(String sourceMethod) {
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(logger.getName(), sourceMethod);

        }
    }

    /**
     * Indicates if trace logging level is enabled
     */
    public boolean isTraceEnabled() {
        // Uses the same FINEST test as trace, so callers can skip building trace strings that
        // would be dropped.
        if (logger.isLoggable(Level.FINEST)) {
            return true;
        }
        return false;
    }
}
