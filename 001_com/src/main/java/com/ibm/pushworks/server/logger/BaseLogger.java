/*
 * Gives each logger a message formatter for one of four resource bundles; each enum constant holds
 * the bundle base name used to load it.
 */
package com.ibm.pushworks.server.logger;

/**
 *  Provides access to a resource bundle formatter
 */
public abstract class BaseLogger
{
    public static enum MessagesBundles
    {
        CORE ("com.ibm.pushworks.server.messages"),
        SDK ("com.ibm.pushworks.client.messages"),
        UI ("com.ibm.pushworks.console.messages"),
        DB ("com.ibm.pushworks.server.db.messages");

        private String pathToFile;

        MessagesBundles (String pathToFile)
        {
            this.pathToFile = pathToFile;
        }

        public String getPathToFile ()
        {
            return pathToFile;
        }
    }

    private final MessageFormatter formatter;


    public BaseLogger (Class loggingClass, MessagesBundles messageBundle)
    {
        // The formatter cache is keyed by bundle only, so loggers for different classes that use
        // the same bundle share one formatter.
        this.formatter = MessageFormatter.getFormatter(loggingClass, messageBundle);

    }

    public MessageFormatter getFormatter()
    {
        return formatter;
    }
}
