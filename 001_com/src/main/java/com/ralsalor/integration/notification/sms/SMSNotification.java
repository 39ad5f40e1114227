/*
 * Holds an SMS notification's target token and message text, both read from a JavaScript
 * notification object. One constructor takes both values from that object; the other takes the
 * token from a device subscription. submit hands the notification to the SMS mediator and returns
 * that mediator's submitNotification result.
 */
package com.ralsalor.integration.notification.sms;

import com.ralsalor.common.js.util.JSUtils;
import com.ralsalor.integration.notification.DeviceSubscription;
import com.ralsalor.integration.notification.Mediator;
import com.ralsalor.integration.notification.MediatorType;
import com.ralsalor.integration.notification.Notification;

import java.util.Map;

import org.mozilla.javascript.Scriptable;

/**
 * SMS notification inherits common notification data such as
 * application identifier and notification identifier and
 * adds SMS specific data.
 */
public class SMSNotification extends Notification {
    private static final String SMS_NAME = "SMS";
    private final String token;
    private String text;
    
    public SMSNotification(Scriptable  jsNotification) {
        super(jsNotification);
        token = (String)JSUtils.getValue(jsNotification, "token", true);
        
        // The text is nested under an "SMS" object, for example { token: "t1", SMS: { text: "Hi" }
        // } gives text "Hi".
        Scriptable smsJS = (Scriptable) JSUtils.getValue(jsNotification, SMS_NAME, false);
        text = (String) JSUtils.getValue(smsJS, "text", false);
    }

    public SMSNotification(DeviceSubscription subscription, Scriptable jsNotification) {
        super(subscription, jsNotification);     
        // Here the token comes from the subscription, and any "token" property on the script
        // object is not read.
        this.token = subscription.getToken();
        Scriptable smsJS = (Scriptable) JSUtils.getValue(jsNotification, SMS_NAME, false);
        text = (String) JSUtils.getValue(smsJS, "text", false);
    }

    public String getToken() {
        return token;
    }
    
    public String getText() {
        return text;
    }

    @Override
    public long submit(Map<MediatorType, Mediator> mediators) {
        // If the map has no SMS entry, the submitNotification call below throws
        // NullPointerException.
        Mediator mediator =  mediators.get(MediatorType.SMS);
        return mediator.submitNotification(this);
    }
      
    @Override
    public String toString() {
        // The SMS fields are appended after the superclass text, followed by a closing
        // parenthesis.
        return super.toString() +
                   "\n token: " + getToken() +
                   "\n mediator: " + MediatorType.SMS.toString() + 
                   "\n text: " +getText() + "\n)" ;
    }
    
}
