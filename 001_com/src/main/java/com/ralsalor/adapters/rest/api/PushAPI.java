/*
 * Contract for push: build a notification, send it for an app, and look up a user's subscription
 * within an app.
 */
package com.ralsalor.adapters.rest.api;

import com.ralsalor.adapters.rest.api.push.INotification;
import com.ralsalor.adapters.rest.api.push.IUserSubscription;

public interface PushAPI {

    void sendMessage(INotification message, String app) throws MFPSendMessageFailedException;

    IUserSubscription getUserSubscription(String app, String userId);

    INotification buildNotification();
}
