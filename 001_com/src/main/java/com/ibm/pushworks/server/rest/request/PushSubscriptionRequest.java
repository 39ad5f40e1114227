/*
 * Serializable holder for a device id and a tag, given either singly as tagName or as a tagNames
 * list; it only stores and returns these values and checks none of them.
 */
package com.ibm.pushworks.server.rest.request;

import java.io.Serializable;
import java.util.List;

public class PushSubscriptionRequest implements Serializable {


    private String deviceId;
    private String tagName;
    private List<String> tagNames;



	public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public List<String> getTagNames() {
        return tagNames;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show through getTagNames.
     */
    public void setTagNames(List<String> tags) {
        this.tagNames = tags;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
