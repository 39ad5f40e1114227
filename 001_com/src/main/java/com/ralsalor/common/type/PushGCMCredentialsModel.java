/*
 * Mutable pair of credential strings, both null until their setters are called.
 */
package com.ralsalor.common.type;

/**
 * The Google push credentials of an application.
 */
public class PushGCMCredentialsModel {

    /**
     * The two are set independently, so one may be present without the other; nothing checks
     * either value.
     */
    private String apiKey;
    private String senderId;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }
}
