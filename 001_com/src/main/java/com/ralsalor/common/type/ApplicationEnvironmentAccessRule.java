/*
 * Holds, as a mutable bean, the remote-disable rule of one application environment. The full
 * constructor fills every field at once, while the empty constructor and the setters let a bean
 * mapper build the rule field by field.
 */
package com.ralsalor.common.type;

import java.util.Date;

/**
 * The remote-disable rule of an application environment: the action taken, the message (with its
 * translations as a JSON array), the download link offered and when the rule was made.
 */
public class ApplicationEnvironmentAccessRule {

    private String message;
    private RemoteDisableAction action;
    private String downloadLink;
    /**
     * Kept as unparsed JSON text; this class never reads or checks it.
     */
    private String multiLanguageMessagesJSON;
    private Date createdTime;

    public ApplicationEnvironmentAccessRule() {
    }

    public ApplicationEnvironmentAccessRule(String message, RemoteDisableAction action, String downloadLink,
            String multiLanguageMessagesJSON, long createdTime) {
        this.message = message;
        this.action = action;
        this.downloadLink = downloadLink;
        this.multiLanguageMessagesJSON = multiLanguageMessagesJSON;
        // The time arrives as milliseconds since the epoch, as java.util.Date reads them; the
        // empty constructor leaves createdTime null.
        this.createdTime = new Date(createdTime);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public RemoteDisableAction getAction() {
        return action;
    }

    public void setAction(RemoteDisableAction action) {
        this.action = action;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    public String getMultiLanguageMessagesJSON() {
        return multiLanguageMessagesJSON;
    }

    public void setMultiLanguageMessagesJSON(String multiLanguageMessagesJSON) {
        this.multiLanguageMessagesJSON = multiLanguageMessagesJSON;
    }

    /**
     * Returns the held Date object itself, so a change made to it by the caller shows in this
     * rule.
     */
    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }
}
