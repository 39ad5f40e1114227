/*
 * Builds one GCM notification for a batch of devices, collecting each device token as a
 * registration id, copying the message's GCM settings, and rewriting the payload JSON with the
 * first device's alias or tag. A copy constructor reuses every setting with a new registration id
 * list. getMessage turns the fields into a GCMMessage on its first call and caches it. The badge
 * field is never assigned here, so it stays 0.
 */
package com.ibm.pushworks.server.notification.gcm;

import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.beans.Message;
import com.ibm.pushworks.server.beans.NotificationDevice;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.notification.Notification;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GCMNotification extends Notification {
    private final List<String> registrationIds;
    private String collapseKey;
    private String sound;
    private String payload;
    private Boolean delayWhileIdle;
    private Integer timeToLive;
    private int badge;
    private Integer priority = null;
    private Integer visibility = null;
    private String redact = null;
    private String category = null;
    private Boolean bridge = null;
    private String key = null;
    private GCMMessage message;

    public GCMNotification(List<NotificationDevice> notificationDevices, Message message, boolean shouldSync) {
        // The list must hold at least one device, or get(0) throws IndexOutOfBoundsException; the
        // first device supplies the base notification fields.
        super(message, notificationDevices.get(0), Platform.G);

        // Ids keep the device order, with one id per device and duplicates kept.
        registrationIds = new ArrayList<String>();
        for (NotificationDevice notificationDevice : notificationDevices) {
            registrationIds.add(notificationDevice.getToken());
        }

        // Only the first device's alias, tag and key shape the payload and sync key; the other
        // devices contribute only their tokens.
        NotificationDevice notificationDevice = notificationDevices.get(0);

        if (message.getSettings() != null) {
            // Copy the GCM settings of the message into the notification fields
            Message.GCMSettings gcm = message.getSettings().gcm();

            // With no settings or no GCM block, these fields stay null and getMessage omits them.
            if (gcm != null) {
                sound = gcm.getSound();
                payload = gcm.getPayload();
                delayWhileIdle = gcm.getDelayWhileIdle();
                timeToLive = gcm.getTimeToLive();
                priority = gcm.getPriority();
                visibility  = gcm.getVisibility();
                redact = gcm.getRedact();
                category = gcm.getCategory();
                bridge = gcm.getBridge();
                collapseKey = gcm.getCollapseKey();
            }
        }
        // If parsing the payload throws IOException, the payload keeps the raw settings string and
        // the sync key is never set, because the key assignment comes later in the same block.
        try {
            JSONObject payloadObject = null;

            // A missing payload starts as an empty object, so an alias or tag is still delivered;
            // for example, a null payload with alias "a" becomes {"alias":"a"} and the collapse
            // key becomes "a".
            if (payload == null) {
                payloadObject = new JSONObject();
            } else {
                payloadObject = JSONObject.parse(payload);
            }

            String alias = notificationDevice.getAlias();
            String tag = notificationDevice.getTagName();

            // Alias takes precedence, and the tag is added only when the alias is null.
            if (alias != null) {
                payloadObject.put("alias", alias);

                // A collapse key from the settings is kept; only when none was given does the
                // alias serve as the collapse key.
                if (collapseKey == null) {
                    collapseKey = alias;
                }
            } else if (tag != null) {
                payloadObject
                        .put("tag", tag);
            }
            // The payload is replaced by the serialized JSON, so after a successful parse it is
            // never null.
            payload = payloadObject.toString();
            
            // sync-key
            if (shouldSync) {
                // The sync key is copied only when the caller asks for syncing.
                this.key = notificationDevice.getKey();
            }

        } catch (IOException ex) {
            // Nothing to do.
        }
    }

    /**
     * The cached message is not copied, so the copy builds its own message for newRegistrationIds
     * on first use; the list is stored as passed.
     */
    public GCMNotification(final GCMNotification other,
            final List<String> newRegistrationIds) {
        super(other, Platform.G);

        this.registrationIds = newRegistrationIds;
        this.collapseKey = other.collapseKey;
        this.sound = other.sound;
        this.payload = other.payload;
        this.delayWhileIdle = other.delayWhileIdle;
        this.timeToLive = other.timeToLive;
        this.priority = other.priority;
        this.visibility  = other.visibility;
        this.redact = other.redact;
        this.category = other.category;
        this.bridge = other.bridge;
        this.key = other.key;
    }

    @Override
    public int getNumDevices() {
        // A null id list counts as one device; the first constructor always fills the list, but
        // the copy constructor stores whatever it receives.
        int numDevices = 1;
        if (registrationIds != null) {
            numDevices = registrationIds.size();
        }
        return numDevices;
    }

    public List<String> getRegistrationIds() {
        // Returns the stored list itself, not a copy.
        return registrationIds;
    }

    public String getSound() {
        return sound;
    }

    public String getPayload() {
        return this.payload;
    }

    public int getBadge() {
        return this.badge;
    }

    public String getCollapseKey() {
        return this.collapseKey;
    }

    public Boolean getDelayWhileIdle() {
        return this.delayWhileIdle;
    }

    public Integer getTimeToLive() {
        return this.timeToLive;
    }

    public Integer getPriority() {
        return priority;
    }
    
    public Integer getVisibility() {
		return visibility;
	}
    
    public String getRedact() {
		return redact;
	}
    
    public String getCategory() {
		return category;
	}
    
    public Boolean getBridge() {
		return bridge;
	}
    
    public String getKey() {
        return key;
    }

    /**
     * Built only on the first call and cached, so later calls return the same message regardless
     * of any change to the id list.
     */
    public GCMMessage getMessage() {
        if (message == null) {
            GCMMessage.Builder messageBuilder = new GCMMessage.Builder();

            // set the registration IDs
            messageBuilder.setRegistrationIds(registrationIds);

            // Each optional field is added only when set, so unset settings are left out rather
            // than sent as null.
            if (this.collapseKey != null) {
                messageBuilder.collapseKey(this.collapseKey);
            }

            if (this.getPayload() != null) {
                messageBuilder.addData("payload", this.getPayload());
            }

            if (this.getAlert() != null) {
                messageBuilder.addData("alert", this.getAlert());
            }

            if (this.sound != null) {
                messageBuilder.addData("sound", this.sound);
            }

            if (this.getURL() != null) {
                messageBuilder.addData("url", this.getURL());
            }
            
            // Numeric and boolean settings go into the data as strings; for example, priority 2
            // becomes "2".
            if (this.priority != null) {
                messageBuilder.addData("priority", String.valueOf(this.priority));
            }
            
            if (this.visibility != null) {
            	messageBuilder.addData("visibility", String.valueOf(this.visibility));
            }
            
            if (this.redact != null) {
            	messageBuilder.addData("redact", this.redact);
            }
            
            if (this.category != null) {
            	messageBuilder.addData("category", this.category);
            }
            
            if (this.bridge != null) {
            	messageBuilder.addData("bridge", String.valueOf(this.bridge));
            }
            
            if (this.key != null) {
                messageBuilder.addData("key", this.key);
            }

            // delayWhileIdle and timeToLive are message options rather than data entries.
            if (this.delayWhileIdle != null) {
                messageBuilder.delayWhileIdle(this.delayWhileIdle);
            }

            if (this.timeToLive != null) {
                messageBuilder.timeToLive(this.timeToLive);
            }

            // build the message
            message = messageBuilder.build();
        }

        return message;
    }

    @Override
    public String toString() {
        // The registration ids print under the label "token", and the sync key is left out of the
        // text.
        return (super.toString() + 
                "\n token: " + this.getRegistrationIds() + 
                "\n mediator: " + Platform.G.getType() + 
                "\n sound: " + this.getSound() + 
                "\n alert: " + this.getAlert() +
                "\n badge: " + this.getBadge() + 
                "\n payload: " + this.getPayload() +
                "\n priority: " + this.getPriority() +
                "\n visibility: " + this.getVisibility() +
                "\n redact: " + this.getRedact() +
                "\n category: " + this.getCategory() +
                "\n bridge: " + this.getBridge() +
                "\n collapseKey: " + this.getCollapseKey() + 
                "\n delayWhileIdle: " + this.getDelayWhileIdle() +
                "\n timeToLive: " + this.getTimeToLive() + "\n)");
    }
}
