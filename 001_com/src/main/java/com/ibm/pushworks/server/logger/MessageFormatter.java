/*
 * Loads one resource bundle per bundle kind and formats localized messages from it, falling back
 * to a bundle-qualified ID when lookup fails. getFormatter caches one instance per enum constant
 * under a class-wide lock, the constructor searches class loaders for the bundle, and format reads
 * and fills in the pattern.
 */
package com.ibm.pushworks.server.logger;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Provides access to the resource bundle.
 */
public class MessageFormatter {


    private final ResourceBundle bundle;
    private final BaseLogger.MessagesBundles messageBundle;
    private Class loggingClass;

    /**
     * Keyed by bundle alone, so the first caller's class and the default locale at that moment fix
     * the class loader and locale for every later caller of that bundle.
     */
    private static final Map<BaseLogger.MessagesBundles, MessageFormatter> messagesMap = new HashMap<>();

    /**
     * Synchronized so the get-then-put on the plain HashMap is atomic; otherwise two threads could
     * each build a formatter.
     */
    public static synchronized MessageFormatter getFormatter(Class loggingClass, BaseLogger.MessagesBundles messageBundle) {
        MessageFormatter result = messagesMap.get(messageBundle);
        if (result == null) {
            result = new MessageFormatter(Locale.getDefault(), messageBundle, loggingClass);
            messagesMap.put(messageBundle, result);
        }
        return result;
    }

    /**
     * Creates and loads a resource bundle.
     *
     * @param locale The locale.
     */
    public MessageFormatter(Locale locale, BaseLogger.MessagesBundles messageBundle, Class loadingClass) {
        this.messageBundle = messageBundle;
        this.loggingClass = loadingClass;
        bundle = lookupResourceBundleInClassLoaders(locale);
    }

    /**
     * Returns the message for the specified message ID.
     *
     * @param messageId The message ID.
     * @param param     The message parameters.
     * @return The message.
     */
    public String format(String messageId, final Object... param) {

        // Fallback text, for example com.ibm.pushworks.server.messages:foo for CORE and ID foo,
        // returned when the bundle is null or the key lookup throws.
        String msg = messageBundle.getPathToFile() + ":" + messageId;
        try {
            if (bundle != null) {
                msg = bundle.getString(messageId);
                // With null or empty params, MessageFormat is skipped, so quotes and braces in the
                // pattern come back unprocessed.
                if (param != null && param.length > 0) {
                    msg = MessageFormat.format(msg, param);
                }
            }
        } catch (final Throwable ex) {
            ex.printStackTrace();
        }
        return msg;
    }

    /**
     * Tries three lookups in order and stops at the first success: the base name through the
     * logging class's loader, then through the thread context loader, then the base name plus
     * .messages through the logging class's loader; returns null if all fail.
     */
    private ResourceBundle lookupResourceBundleInClassLoaders(final Locale locale) {

        final ClassLoader[] lookupPath = {Thread.currentThread().getContextClassLoader()};

        ResourceBundle bundle = null;

        // loading by base name + Params loader
        try {
            bundle = ResourceBundle.getBundle(messageBundle.getPathToFile(), locale,
                    loggingClass.getClassLoader());
        } catch (final MissingResourceException ex) {
        }

        //Base name as is with Context + classloader
        if (bundle == null) {
            for (final ClassLoader cl : lookupPath) {
                if (cl != null) {
                    try {
                        bundle = ResourceBundle.getBundle(messageBundle.getPathToFile(), locale, cl);
                        if (bundle != null)
                            break;
                    } catch (final Exception ex) {
                        //NOP
                    }
                }
            }
        }

        // loading with base name + ".messages" + params loader
        if (bundle == null) {
            try {
                bundle = ResourceBundle.getBundle(messageBundle.getPathToFile() + ".messages", locale,
                        loggingClass.getClassLoader());
            } catch (MissingResourceException ex) {
            }
        }
        return bundle;
    }


}
