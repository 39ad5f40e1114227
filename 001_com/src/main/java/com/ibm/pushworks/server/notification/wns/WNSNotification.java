/*
 * Builds the WNS messages of one push message for a single device. The constructor parses the raw,
 * tile and toast JSON from the settings and copies the badge, time to live and cache policy into
 * fields. getMessages later turns those fields into builders. Each of those builders gets the same
 * shared fields through common.
 */
package com.ibm.pushworks.server.notification.wns;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.beans.Message;
import com.ibm.pushworks.server.beans.NotificationDevice;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.notification.Notification;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Turns one message's WNS settings into the messages for a single device: raw, tile, toast and
 * badge. As the MPNS tile's title does, the toast defaults to the message's alert.
 */
public class WNSNotification extends Notification {
	/**
	 * The device token, used as the channel URI of every message built here.
	 */
	private final String uri;
	private byte[] payload;
	private JSONObject tile;
	private JSONObject toast;
	private String badge;
	/**
	 * Stays 0 when the settings give no expiration time.
	 */
	private long expirationTime;
	private String cachePolicy;

	/**
	 * Null until getMessages first runs.
	 */
	private Collection<WNSMessage> messages;

	public WNSNotification(List<NotificationDevice> notificationDevices, Message message) {
		// Only the first device is used.
		super(message, notificationDevices.get(0), Platform.W);
		NotificationDevice notificationDevice = notificationDevices.get(0);
		this.uri = notificationDevice.getToken();
		try {
			Message.WNSSettings wns = message.getSettings() != null ? message.getSettings().wns() : null;
			if (wns != null) {
				if (wns.getRaw() != null) {
					// Only the object under the raw JSON's "payload" key is sent; without that key
					// no raw message is built.
					JSONObject payloadObject = (JSONObject) JSONObject.parse(wns.getRaw()).get("payload");
					if (payloadObject != null) {
						// The alias wins over the tag, as in the MPNS raw payload.
						if (notificationDevice.getAlias() != null) {
							payloadObject.put("alias", notificationDevice.getAlias());
						} else if (notificationDevice.getTagName() != null) {
							payloadObject.put("tag", notificationDevice.getTagName());
						}
						this.payload = payloadObject.toString().getBytes("UTF-8");
					}
				}
				if (wns.getTile() != null) {
					this.tile = JSONObject.parse(wns.getTile());
				}
				if (wns.getToast() != null) {
					this.toast = JSONObject.parse(wns.getToast());
				}
				this.badge = wns.getBadge();
				if (wns.getExpirationTime() != null) {
					this.expirationTime = wns.getExpirationTime();
				}
				this.cachePolicy = wns.getCachePolicy();
			}
		} catch (IOException e) {
			// An IOException from parsing the settings or from UTF-8 encoding is rethrown
			// unchecked, ending construction.
			throw new RuntimeException("Failed to convert the WNS settings to JSON object");
		}
		// The built toast is
		// {"visual":{"binding":{"template":"ToastText01","text":[{"content":alert}]}}}, the same
		// shape that getMessages reads a given toast with.
		if (this.toast == null && this.getAlert() != null) {
			JSONObject text = new JSONObject();
			text.put("content", this.getAlert());
			JSONArray texts = new JSONArray();
			texts.add(text);
			JSONObject binding = new JSONObject();
			binding.put("template", "ToastText01");
			binding.put("text", texts);
			JSONObject visual = new JSONObject();
			visual.put("binding", binding);
			this.toast = new JSONObject();
			this.toast.put("visual", visual);
		}
	}

	public String getUri() {
		return uri;
	}

	/**
	 * Built on the first call and cached. The order is raw, tile, toast, badge.
	 */
	public Collection<WNSMessage> getMessages() {
		if (messages == null) {
			Collection<WNSMessage> built = new ArrayList<WNSMessage>();
			if (payload != null) {
				// common is applied before build because each message copies the shared fields
				// from its builder when it is constructed.
				built.add(common(new WNSRawMessage.Builder().payload(payload)).build());
			}
			if (tile != null) {
				// The tile's "tag" and "visual" entries are cast as read, so a value of another
				// JSON type fails here with ClassCastException.
				built.add(common(new WNSTileMessage.Builder().tag((String) tile.get("tag")).visual((JSONObject) tile.get("visual"))).build());
			}
			if (toast != null) {
				built.add(common(new WNSToastMessage.Builder().launch((String) toast.get("launch")).duration((String) toast.get("duration"))
						.visual((JSONObject) toast.get("visual")).audio((JSONObject) toast.get("audio"))).build());
			}
			if (badge != null) {
				built.add(common(new WNSBadgeMessage.Builder().value(badge)).build());
			}
			messages = built;
		}
		return messages;
	}

	/**
	 * Generic so that the concrete builder type comes back and its build() returns the concrete
	 * message type.
	 */
	private <B extends WNSMessage.Builder> B common(B builder) {
		builder.expirationTime(expirationTime).cachePolicy(cachePolicy);
		builder.applicationId(this.getApplicationId()).environmentId(this.getEnvironmentId()).uri(uri).tagId(this.getTagId());
		return builder;
	}

	@Override
	public String toString() {
		// Payload, expiration time and cache policy are left out of this text.
		return super.toString() + "\n uri: " + uri + "\n mediator: " + Platform.W.getType() + "\n tile: " + tile
				+ "\n toast: " + toast + "\n badge: " + badge + "\n)";
	}
}
