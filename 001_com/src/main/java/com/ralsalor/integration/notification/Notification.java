/*
 * Base for a notification that carries an application id and an event-source id and chooses, in
 * submit, which mediator receives it.
 */
package com.ralsalor.integration.notification;

import com.ralsalor.common.js.util.JSUtils;

import java.util.Map;

import org.mozilla.javascript.Scriptable;

public abstract class Notification {
    private final String applicationId;
    private final String eventSourceId;
    
    /**
     * Reads both ids from the named properties of the script object.
     */
    protected Notification(Scriptable jsNotification) {
        this.applicationId = (String) JSUtils.getValue(jsNotification, "applicationId", true);
        this.eventSourceId = (String) JSUtils.getValue(jsNotification, "eventSourceId", true);
    }
    
    /**
     * Takes the application id from the device subscription and the event-source id from its
     * parent user subscription.
     */
    protected Notification(DeviceSubscription subscription, Scriptable jsNotification) {
        this.applicationId = subscription.getApplicationId();
        this.eventSourceId = subscription.getParent().getEventSourceId();
    }
    /**
     * Submit notification to an appropriate mediator 
     * @param meds mediators collection
     * @return the optional time to wait before submitting new notification.
     */
    public abstract long submit(Map<MediatorType, Mediator> meds);

    public String getApplicationId() {
        return this.applicationId;
    }

    public String getEventSourceId() {
        return this.eventSourceId;
    }
    
    @Override
    public String toString() {
        return "notification(\n applicationId: " + getApplicationId() + "\n eventSourceId: " + getEventSourceId();
    }
}
