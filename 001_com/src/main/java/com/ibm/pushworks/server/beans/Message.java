/*
 * Turns a push-notification request into a Message made of the alert text, the recipients (Target)
 * and per-platform Settings, and throws PushWorksBadRequestException when a field is invalid. The
 * JSON constructor reads "message", then checks the alert, then reads "target", then "settings".
 * All platform setting classes receive the same MessageText, and the GCM, APNS and SMS parsers
 * write its alert directly, so settings can replace the top-level alert. Message id, batch number
 * and processing delay are not set by either constructor; callers assign them afterwards through
 * the setters.
 */
package com.ibm.pushworks.server.beans;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.common.Utils;
import com.ibm.pushworks.server.exceptions.PushWorksBadRequestException;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Message implements Serializable {

	private static final PushWorksLogger logger = new PushWorksLogger(Message.class, BaseLogger.MessagesBundles.CORE);
	/**
	 * Top-level request keys. TYPE is read inside a settings or apns block by Typed, not at the
	 * top level.
	 */
	private static final String MESSAGE = "message";
	private static final String TYPE = "type";
	private static final String TARGET = "target";
	private static final String SETTINGS = "settings";
	private MessageText messageText = null;
	private Target target = null;
	private Settings settings = null;
	/**
	 * These three fields start as null or 0 and only change through their setters.
	 */
	private String messageId;
	private int batchNumber;
	/**
	 * Holds the request JSON. The JSON constructor keeps the caller's own object; the other
	 * constructor builds a new one.
	 */
	private JSONObject fullMessageJson;
	private long messageProcessingDelayTimeOut;

	/**
	 * Builds a message from an existing Target and a raw settings block, without the alert check.
	 * Settings is built before the "message" entry is serialized, so an alert taken from a gcm,
	 * apns or sms block appears in fullMessageJson.
	 */
	public Message(Target target, JSONObject settingsDetails) {
		this.target = target;
		this.messageText = new MessageText();
		this.settings = new Settings(this.messageText, settingsDetails);
		this.fullMessageJson = new JSONObject();
		this.fullMessageJson.put(TARGET, target.toJson());
		this.fullMessageJson.put(MESSAGE, this.messageText.toJson());
		this.fullMessageJson.put(SETTINGS, settingsDetails);
	}

	public Message(JSONObject message) {
		if (message.containsKey(MESSAGE)) {
			JSONObject messageDetails = (JSONObject) message.get(MESSAGE);
			this.messageText = new MessageText(messageDetails);
		}
		
		// getAPNSType returns "" when settings, apns or its type is missing. Only a
		// case-insensitive "SILENT" lets the message through without an alert.
		String type = getAPNSType(message);
		// This check runs before settings are parsed, so an alert given only inside a gcm or apns
		// block does not satisfy it. newBadRequestException throws, so construction stops here.
		if ((this.messageText == null || Utils.isStringEmpty(this.messageText.getAlert())) && (!type.equalsIgnoreCase("SILENT"))){
			newBadRequestException("Message()", "message");
		}
		
		if (message.containsKey(TARGET)) {
			JSONObject targetDetails = (JSONObject) message.get(TARGET);
			this.target = new Target(targetDetails);
		} else {
			this.target = new Target();
		}

		// No usable target means a broadcast to the "Push.ALL" tag. For example, {"tagNames":[]}
		// leaves every has-flag false, so targets() is 0 and the tag list is replaced.
		if (this.target.isEmpty()) {
			List<String> allTag = new ArrayList<>();
			allTag.add("Push.ALL");
			this.target.setTagNames(allTag);
		}

		if (message.containsKey(SETTINGS)) {
			JSONObject settingsDetails = (JSONObject) message.get(SETTINGS);
			// A silent message may have no "message" entry, but the platform parsers need a
			// MessageText to write an alert into. Without settings, messageText stays null.
			if (this.messageText == null) {
				this.messageText = new MessageText();
			}
			this.settings = new Settings(this.messageText, settingsDetails);
		}
		this.fullMessageJson = message;
	}
	
	/**
	 * Reads settings.apns.type as a raw string, with no trimming or enum check. APNSSettings
	 * parses the same key separately through Typed.
	 */
	public String getAPNSType(JSONObject message){
		JSONObject apns = null;
		JSONObject settings = (JSONObject) message.get("settings");
		String type = "";
		if(settings != null){
			apns = (JSONObject) settings.get("apns");
			if(apns != null){
				type = (String) apns.get("type");
				if(type != null){
					return type;
				}
			}
		}
		return "";
	}

	public Target getTarget() {
		return this.target;
	}

	public MessageText getMessage() {
		return this.messageText;
	}

	public Settings getSettings() {
		return this.settings;
	}

	/**
	 * Logs the bad field name, then throws, so callers never continue after it.
	 */
	private void newBadRequestException(String sourceMethod, String name) throws PushWorksBadRequestException {
		logger.error(sourceMethod, "logger.invalidRequest", name);
		throw new PushWorksBadRequestException("logger.invalidRequest", name);
	}

	public static class MessageText implements Serializable {

		private static final String ALERT = "alert";
		private static final String URL = "url";
		private String alert;
		private String url;

		MessageText() {
		}

		/**
		 * Writes only the fields that are non-null, so an empty MessageText serializes as {}.
		 */
		public JSONObject toJson() {
			JSONObject rootJSONObject = new JSONObject();
			if (this.getAlert() != null) {
				rootJSONObject.put("alert", this.getAlert());
			}
			if (this.getUrl() != null) {
				rootJSONObject.put("url", this.getUrl());
			}

			return rootJSONObject;
		}

		/**
		 * Missing keys leave alert or url null. Each value is cast to String.
		 */
		MessageText(JSONObject messageDetails) {
			if (messageDetails.containsKey(ALERT)) {
				this.alert = (String) messageDetails.get(ALERT);
			}
			if (messageDetails.containsKey(URL)) {
				this.url = (String) messageDetails.get(URL);
			}
		}

		public String getAlert() {
			return this.alert;
		}

		public String getUrl() {
			return this.url;
		}
	}

	/**
	 * Holds four recipient lists, each with a flag that records whether the list was non-empty
	 * when set. Validity depends on how many kinds of list are present, not on how many ids they
	 * hold.
	 */
	public static class Target implements Serializable {

		private static final String TAGNAMES = "tagNames";
		private static final String USERIDS = "userIds";
		private static final String DEVICEIDS = "deviceIds";
		private static final String PLATFORMS = "platforms";
		private static final String SINGLE_TARGET_MODE = "singleTargetMode";
		private List<String> deviceIds;
		private List<String> userIds;
		private List<String> tagNames;
		private List<String> platforms;
		private boolean hasDeviceIds = false;
		private boolean hasUserIds = false;
		private boolean hasTagNames = false;
		private boolean hasPlatforms = false;
		/**
		 * Defaults to true, so a fresh Target accepts at most one kind of recipient list.
		 */
		private boolean singleTargetMode = true;

		public Target() {
		}

		/**
		 * Only the first key found is used, in the order tagNames, deviceIds, userIds, platforms.
		 * {"deviceIds":["d1"],"platforms":["ios"]} keeps only the device ids. A present but empty
		 * tagNames list hides every other key.
		 */
		Target(JSONObject targetDetails) {

			if (targetDetails.containsKey(TAGNAMES)) {
				setTagNames((List<String>) targetDetails.get(TAGNAMES));
			} else if (targetDetails.containsKey(DEVICEIDS)) {
				setDeviceIds((List<String>) targetDetails.get(DEVICEIDS));
			} else if (targetDetails.containsKey(USERIDS)) {
				setUserIds((List<String>) targetDetails.get(USERIDS));
			} else if (targetDetails.containsKey(PLATFORMS)) {
				setPlatforms((List<String>) targetDetails.get(PLATFORMS));
			}

		}

		public void setSingleTargetMode(boolean singleTargetMode) {
			this.singleTargetMode = singleTargetMode;
		}

		public boolean isSingleTargetMode() {
			return singleTargetMode;
		}

		/**
		 * 
		 * @return true if target is valid single or multiple targets based on
		 *         the mode
		 */
		public boolean isValid() {
			// In single mode, 0 or 1 kinds pass. Device ids plus user ids give targets() = 2 and
			// fail. In multi mode, at least one kind is needed.
			return (singleTargetMode && targets() <= 1) || (!singleTargetMode && targets() >= 1);
		}

		/**
		 * Checks if there is no target
		 * 
		 * @return true if no target value is set
		 */
		public boolean isEmpty() {
			return targets() == 0;
		}

		public List<String> getDeviceIds() {
			return deviceIds;
		}

		public void setDeviceIds(List<String> deviceIds) {
			this.deviceIds = deviceIds;
			// The flag is computed once here. Later changes to the list itself do not update
			// hasDeviceIds.
			this.hasDeviceIds = !Utils.isEmpty(deviceIds);
		}

		public boolean hasDeviceIds() {
			return hasDeviceIds;
		}

		public List<String> getUserIds() {
			return userIds;
		}

		public void setUserIds(List<String> userIds) {
			// Any null or empty-string entry rejects the whole list. The previous userIds and
			// hasUserIds are left unchanged before the exception is thrown.
			if (!userIds.contains(null) && !userIds.contains("")) {
				this.userIds = userIds;
				this.hasUserIds = !Utils.isEmpty(userIds);
			} else {
				logger.debug("setUserIds()",
						"One of userId is either null or an empty string");
				throw new PushWorksBadRequestException("logger.invalidRequest", "userIds");
			}

		}

		public boolean hasUserIds() {
			return hasUserIds;
		}

		public List<String> getTagNames() {
			return tagNames;
		}

		public void setTagNames(List<String> tagNames) {
			this.tagNames = tagNames;
			this.hasTagNames = !Utils.isEmpty(tagNames);
		}

		public boolean hasTagNames() {
			return hasTagNames;
		}

		public List<String> getPlatforms() {
			return platforms;
		}

		public void setPlatforms(List<String> platforms) {
			this.platforms = platforms;
			this.hasPlatforms = !Utils.isEmpty(platforms);
		}

		public boolean hasPlatforms() {
			return hasPlatforms;
		}

		/**
		 * Counts list kinds. Each of the four flags adds at most 1, so the result is 0 to 4.
		 */
		private int targets() {
			int targets = hasDeviceIds() ? 1 : 0;
			targets += hasUserIds() ? 1 : 0;
			targets += hasTagNames() ? 1 : 0;
			targets += hasPlatforms() ? 1 : 0;
			return targets;
		}
		
		/**
		 * Copies only lists whose has-flag is set into JSON arrays. singleTargetMode is written
		 * whether or not any list is present.
		 */
		public JSONObject toJson(){
			JSONObject rootJson = new JSONObject();
			if (this.hasDeviceIds()) {
				JSONArray devicesArray = new JSONArray();
				for (String deviceId : this.getDeviceIds()) {
					devicesArray.add(deviceId);
				}
				rootJson.put(DEVICEIDS, devicesArray);
			}
			
			if (this.hasTagNames()) {
				JSONArray tagsArray = new JSONArray();
				for (String tagNames : this.getTagNames()) {
					tagsArray.add(tagNames);
				}
				rootJson.put(TAGNAMES, tagsArray);
			}
			
			if (this.hasPlatforms()) {
				JSONArray platfromArray = new JSONArray();
				for (String platform : this.getPlatforms()) {
					platfromArray.add(platform);
				}
				rootJson.put(PLATFORMS, platfromArray);
			}
			
			if (this.hasUserIds()) {
				JSONArray userIdArray = new JSONArray();
				for (String userId : this.getUserIds()) {
					userIdArray.add(userId);
				}
				rootJson.put(USERIDS, userIdArray);
			}
			rootJson.put(SINGLE_TARGET_MODE, this.isSingleTargetMode());
			return rootJson;
		}
	}

	/**
	 * Base for blocks that may carry a "type" key. Settings reads the type of the whole settings
	 * object, and APNSSettings reads the type of the apns block.
	 */
	public static class Typed implements Serializable {

		private Type type = null;

		/**
		 * The value is converted with toString before parsing, so a non-string JSON value is
		 * accepted. A missing key leaves type null.
		 */
		private Typed(JSONObject typeJson) {
			Object typeObject = typeJson.get(TYPE);
			if (typeObject != null)
				type = Type.from(typeObject.toString());
		}

		public Type getType() {
			return type;
		}

		public static enum Type {
			DEFAULT, SILENT, MIXED;

			private static Type from(String type) {
				if (type != null) {
					try {
						// Matching trims and upper-cases first, so " silent " gives SILENT. Any
						// other word becomes a bad-request error instead of an
						// IllegalArgumentException.
						return Enum.valueOf(Type.class, type.trim().toUpperCase());
					} catch (IllegalArgumentException e) {
						logger.error(e, "Type.from", "logger.invalidRequest", "type");
						throw new PushWorksBadRequestException("logger.invalidRequest", "type");
					}
				} else {
					return null;
				}
			}
		}
	}

	public static class Settings extends Typed {
		private static final String GCM = "gcm";
		private static final String APNS = "apns";
		private static final String MPNS = "mpns";
		private static final String WNS = "wns";
		private static final String SMS = "sms";

		private APNSSettings apns = null;
		private GCMSettings gcm = null;
		private MPNSSettings mpns = null;
		private WNSSettings wns = null;
		private SMSSettings sms = null;

		/**
		 * Each key is compared case-insensitively, so "GCM" and "gcm" both reach GCMSettings.
		 * Values that are not JSON objects are skipped, including the "type" string. The GCM, APNS
		 * and SMS parsers all overwrite the shared alert, so when several of them set it, the
		 * platform visited last in keySet order wins.
		 */
		Settings(MessageText messageText, JSONObject settingsDetails) {
			super(settingsDetails);
			final Set<String> settingsKeys = settingsDetails.keySet();
			for (final String settingsKey : settingsKeys) {
				final Object settings = settingsDetails.get(settingsKey);
				if (settings instanceof JSONObject) {
					final JSONObject settingsJson = (JSONObject) settings;
					if (settingsKey.equalsIgnoreCase(GCM)) {
						gcm = new GCMSettings(messageText, settingsJson);
					}
					if (settingsKey.equalsIgnoreCase(APNS)) {
						apns = new APNSSettings(messageText, settingsJson);
					}
					if (settingsKey.equalsIgnoreCase(MPNS)) {
						mpns = new MPNSSettings(settingsJson);
					}
					if (settingsKey.equalsIgnoreCase(WNS)) {
						wns = new WNSSettings(settingsJson);
					}
					if (settingsKey.equalsIgnoreCase(SMS)) {
						sms = new SMSSettings(messageText, settingsJson);
					}
				}
			}
		}

		/**
		 * Each accessor returns null when its block was absent or was not a JSON object.
		 */
		public APNSSettings apns() {
			return apns;
		}

		public GCMSettings gcm() {
			return gcm;
		}

		public MPNSSettings mpns() {
			return mpns;
		}

		public WNSSettings wns() {
			return wns;
		}

		public SMSSettings sms() {
			return sms;
		}
	}

	/**
	 * Validates and stores GCM options. Numeric-looking options accept either JSON numbers or
	 * strings.
	 */
	public static class GCMSettings implements Serializable {

		private static final String SOUND = "sound";
		private static final String DELAYWHILEIDLE = "delayWhileIdle";
		private static final String TIMETOLIVE = "timeToLive";
		private static final String PAYLOAD = "payload";
		private static final String PRIORITY = "priority";
		private static final String VISIBILITY = "visibility";
		private static final String REDACT = "redact";
		private static final String CATEGORY = "category";
		private static final String BRIDGE = "bridge";
		private static final String SYNC = "sync";
		private static final String COLLAPSEKEY = "collapseKey";

		private Boolean bridge;
		private Boolean sync;
		private Boolean delayWhileIdle;
		private Integer timeToLive;
		private Integer priority;
		private Integer visibility;
		private String sound;
		private String payload;
		private String redact;
		private String category;
		private String collapseKey;

		/**
		 * Request words map to the integer priority levels stored in the priority field. For
		 * example, "high" becomes 1 and "min" becomes -2.
		 */
		private enum Priority {

			MAX(2), HIGH(1), DEFAULT(0), LOW(-1), MIN(-2);

			private final int value;

			Priority(int value) {
				this.value = value;
			}

			public int getValue() {
				return value;
			}
		}

		private enum Visibility {

			/**
			 * "secret" becomes -1 and "public" becomes 1. The stored value is the integer, not the
			 * word.
			 */
			PUBLIC(1), PRIVATE(0), SECRET(-1);

			private final int value;

			Visibility(int value) {
				this.value = value;
			}

			public int getValue() {
				return value;
			}
		}

		/**
		 * Used only to check membership. The category string is stored exactly as sent.
		 */
		private enum Category {
			ALARM, CALL, EMAIL, ERR, EVENT, MSG, PROGRESS, PROMO, RECOMMENDATION, SERVICE, SOCIAL, STATUS, SYS, TRANSPORT
		}

		GCMSettings(MessageText messageText, JSONObject gcmDetails) {
			if (gcmDetails.containsKey("alert")) {
				// Overwrites the alert that was read from the top-level "message", even when the
				// gcm alert is null.
				messageText.alert = (String) gcmDetails.get("alert");
			}

			if (gcmDetails.containsKey(SOUND)) {
				this.sound = (String) gcmDetails.get(SOUND);
			}

			if (gcmDetails.containsKey(COLLAPSEKEY)) {
				this.collapseKey = (String) gcmDetails.get(COLLAPSEKEY);
			}

			if (gcmDetails.containsKey(PRIORITY)) {
				String value = (String) gcmDetails.get(PRIORITY);
				try {
					// Upper-casing makes the match case-insensitive. An unknown word is reported
					// with the list of allowed values.
					Priority priority = Priority.valueOf(value.toUpperCase());
					this.priority = priority.getValue();
				} catch (IllegalArgumentException e) {
					throw new PushWorksBadRequestException("'" + value + "' is invalid value for priority. "
							+ "Allowed values are 'default', 'high', 'max', 'low', and 'min'.");
				}
			}

			if (gcmDetails.containsKey(VISIBILITY)) {
				String value = (String) gcmDetails.get(VISIBILITY);
				try {
					Visibility visibility = Visibility.valueOf(value.toUpperCase());
					this.visibility = visibility.getValue();
				} catch (IllegalArgumentException e) {
					throw new PushWorksBadRequestException("'" + value + "' is invalid value for visibility. "
							+ "Allowed values are 'public', 'private', and 'secret'.");
				}
			}

			if (gcmDetails.containsKey(REDACT)) {
				this.redact = (String) gcmDetails.get(REDACT);
			}

			if (gcmDetails.containsKey(CATEGORY)) {
				this.category = (String) gcmDetails.get(CATEGORY);
				try {
					// The result is discarded. This call only rejects unknown categories, so
					// "Promo" passes and is stored as "Promo".
					Category.valueOf(this.category.toUpperCase());
				} catch (IllegalArgumentException e) {
					throw new PushWorksBadRequestException("'" + this.category + "' is invalid value for category. "
							+ "It is not one of the predefined notification categories.");
				}
			}

			if (gcmDetails.containsKey(BRIDGE)) {
				// Boolean.valueOf on a string gives true only for "true", ignoring case. Any other
				// string gives false.
				this.bridge = Boolean.valueOf( (String) gcmDetails.get(BRIDGE) );
			}
			
			if (gcmDetails.containsKey(SYNC)) {
				Object value = gcmDetails.get(SYNC);
				// sync takes either a JSON boolean or a string, unlike bridge and delayWhileIdle,
				// which are cast to String.
				if (value instanceof Boolean) {
					this.sync = ((Boolean) value).booleanValue();
				} else {
					this.sync = Boolean.valueOf( (String) value );
				}
			}

			if (gcmDetails.containsKey(DELAYWHILEIDLE)) {
				this.delayWhileIdle = Boolean.valueOf( (String) gcmDetails.get(DELAYWHILEIDLE) );
			}

			if (gcmDetails.containsKey(TIMETOLIVE)) {
				Object value = gcmDetails.get(TIMETOLIVE);
				// A JSON number is truncated to int. A string such as "3600" is parsed with
				// Integer.valueOf.
				if (value instanceof Number) {
					this.timeToLive = ((Number) value).intValue();
				} else {
					this.timeToLive = Integer.valueOf( (String) value );
				}
			}

			if (gcmDetails.containsKey(PAYLOAD)) {
				Object payloadObject = gcmDetails.get(PAYLOAD);
				// A payload object is stored as its serialized JSON text, not as a structure. An
				// explicit null leaves payload null.
				if (payloadObject != null) {
					this.payload = payloadObject.toString();
				}
			}
		}

		public String getSound() {
			return sound;
		}

		public String getPayload() {
			return payload;
		}

		public Boolean getDelayWhileIdle() {
			return delayWhileIdle;
		}

		public Integer getTimeToLive() {
			return timeToLive;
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

		public String getCollapseKey() {
			return collapseKey;
		}
		
		public Boolean getBridge() {
			return bridge;
		}

		public Boolean getSync() {
			return sync;
		}
	}

	/**
	 * Extends Typed, so a "type" inside the apns block is parsed into Type. An unknown value there
	 * throws before any other apns field is read.
	 */
	public static class APNSSettings extends Typed {

		private static final String PAYLOAD = "payload";
		private static final String SOUND = "sound";
		private static final String BADGE = "badge";
		private static final String ACTIONKEY = "actionKey";
		private static final String CATEGORY = "category";

		private Integer badge;
		private String sound;
		private String iosActionKey;
		private String payload;
		private String category;

		APNSSettings(MessageText messageText, JSONObject apnsDetails) {
			super(apnsDetails);
			if (apnsDetails.containsKey("alert")) {
				// Like the GCM parser, this replaces the shared alert.
				messageText.alert = (String) apnsDetails.get("alert");
			}

			if (apnsDetails.containsKey(SOUND)) {
				this.sound = (String) apnsDetails.get(SOUND);
			}

			if (apnsDetails.containsKey(BADGE)) {
				Object value = apnsDetails.get(BADGE);
				// Badge takes a JSON number or a numeric string, stored as an Integer.
				if (value instanceof Number) {
					this.badge = ((Number) value).intValue();
				} else {
					this.badge = Integer.valueOf( (String) value );
				}
			}

			if (apnsDetails.containsKey(ACTIONKEY)) {
				this.iosActionKey = (String) apnsDetails.get(ACTIONKEY);
			}

			if (apnsDetails.containsKey(CATEGORY)) {
				this.category = (String) apnsDetails.get(CATEGORY);
			}

			if (apnsDetails.containsKey(PAYLOAD)) {
				Object payloadObject = apnsDetails.get(PAYLOAD);
				if (payloadObject != null) {
					this.payload = payloadObject.toString();
				}
			}
		}

		public Integer getBadge() {
			return badge;
		}

		public String getSound() {
			return sound;
		}

		public String getIosActionKey() {
			return iosActionKey;
		}

		public String getPayload() {
			return payload;
		}

		public String getCategory() {
			return category;
		}
	}

	/**
	 * Stores raw, tile and toast as strings. A nested JSON value becomes its serialized text
	 * through toString.
	 */
	public static class MPNSSettings implements Serializable {

		private static final String RAW = "raw";
		private static final String TILE = "tile";
		private static final String TOAST = "toast";
		private String raw;
		private String tile;
		private String toast;

		MPNSSettings(JSONObject mpnsDetails) {
			if (mpnsDetails.containsKey(RAW)) {
				Object rawObject = mpnsDetails.get(RAW);
				if (rawObject != null) {
					this.raw = rawObject.toString();
				}
			}
			if (mpnsDetails.containsKey(TILE)) {
				Object tileObject = mpnsDetails.get(TILE);
				if (tileObject != null) {
					this.tile = tileObject.toString();
				}
			}
			if (mpnsDetails.containsKey(TOAST)) {
				Object toastObject = mpnsDetails.get(TOAST);
				if (toastObject != null) {
					this.toast = toastObject.toString();
				}
			}
		}

		public String getRaw() {
			return raw;
		}

		public String getTile() {
			return tile;
		}

		public String getToast() {
			return toast;
		}

	}

	/**
	 * Reuses the MPNS parser on the same wns block, so raw, tile and toast come from the wns keys.
	 */
	public static class WNSSettings extends MPNSSettings {

		private static final String EXPIRATIONTIME = "expirationTime";
		private static final String CACHEPOLICY = "cachePolicy";
		private static final String BADGE = "badge";

		private String badge;
		private String cachePolicy;
		private Long expirationTime;

		WNSSettings(JSONObject wnsDetails) {
			super(wnsDetails);
			if (wnsDetails.containsKey(EXPIRATIONTIME)) {
				Object value = wnsDetails.get(EXPIRATIONTIME);
				// A JSON number is converted with longValue. A string is parsed with Long.valueOf.
				if (value instanceof Number) {
					this.expirationTime = ((Number) value).longValue();
				} else {
					this.expirationTime = Long.valueOf( (String) value );
				}
			}
			if (wnsDetails.containsKey(CACHEPOLICY)) {
				Object value = wnsDetails.get(CACHEPOLICY);
				if (value != null) {
					this.cachePolicy = value.toString();
				}
			}
			if (wnsDetails.containsKey(BADGE)) {
				Object value = wnsDetails.get(BADGE);
				if (value != null) {
					// Unlike the APNS badge, the WNS badge is kept as text, so 5 is stored as "5".
					this.badge = value.toString();
				}
			}
		}

		public String getBadge() {
			return badge;
		}

		public String getCachePolicy() {
			return cachePolicy;
		}

		public Long getExpirationTime() {
			return expirationTime;
		}

	}

	public static class SMSSettings implements Serializable {

		private static final String TEXT = "text";
		private static final String FROM = "from";

		private String from = null;

		SMSSettings(MessageText messageText, JSONObject smsDetails) {
			// The SMS body comes from "text", not "alert", and is written into the shared
			// MessageText like the other alerts.
			if (smsDetails.containsKey(TEXT)) {
				messageText.alert = (String) smsDetails.get(TEXT);
			}

			if (smsDetails.containsKey(FROM)) {
				this.from = (String) smsDetails.get(FROM);
			}
		}

		public String getFrom() {
			return from;
		}
	}

    /**
     * Returns 0 until setMessageProcessingDelayTimeOut is called.
     */
    public long getMessageProcessingDelayTimeOut() {
	    return messageProcessingDelayTimeOut;
    }

	public void setMessageProcessingDelayTimeOut(long messageProcessingDelayTimeout) {
		this.messageProcessingDelayTimeOut = messageProcessingDelayTimeout;
	}
    
    public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	
	public int getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(int batchNumber) {
		this.batchNumber = batchNumber;
	}
	
	/**
	 * Returns the same JSONObject the message holds, so changes made through it affect this
	 * Message.
	 */
	public JSONObject getFullMessageJson() {
		return fullMessageJson;
	}
}
