/*
 * Defines a checked exception for failed project synchronization; each constructor hands its
 * arguments unchanged to Exception.
 */
package com.ralsalor.core.exceptions;

/**
 * This exception is thrown when project synchronization fails for some reason
 */
public class ProjectSynchronizationException extends Exception {

    private static final long serialVersionUID = -7268957546244455015L;

    public ProjectSynchronizationException() {
        super();
    }

    public ProjectSynchronizationException(String message) {
        super(message);
    }

    /**
     * Passing only a cause lets Exception build the message from that cause's toString, or leave
     * it null when the cause is null.
     */
    public ProjectSynchronizationException(Throwable e) {
        super(e);
    }

    public ProjectSynchronizationException(String message, Throwable e) {
        super(message, e);
    }

}
