/*
 * Describes a push notification as nested views. getTarget, getMessage and getSettings each return
 * a sub-object whose setters fill in one part, and toJSON renders the whole notification as one
 * JSON object. Settings branch per platform into APNS, GCM and MPNS views, and MPNS branches
 * further into toast, tile and raw parts, so a caller goes through
 * getSettings().getMPNS().getTile() before setting tile fields. Every setter returns void, so
 * calls are made one at a time on a view rather than chained.
 */
package com.ralsalor.adapters.rest.api.push;

import com.ibm.json.java.JSONObject;

@SuppressWarnings("rawtypes")
public interface INotification {

	@SuppressWarnings("unchecked")
	public JSONObject toJSON();
	
	public ITarget getTarget();
	public IMessage getMessage();
	public ISettings getSettings();
	
	/**
	 * Selects the recipients. Each setter takes varargs, so one call can pass any number of
	 * platforms, tag names, device ids or user ids.
	 */
	public interface ITarget {
		public void setPlatforms(String... platforms);
		public void setTagnames(String... tagnames);
		public void setDeviceIds(String... deviceIds);
		public void setUserIds(String... userIds);
	}
	
	public interface IMessage {
		public void setAlert(String alert);
	}
	
	/**
	 * Groups the platform-specific options; each getter returns the view for one platform.
	 */
	public interface ISettings {
		public IAPNS getAPNS();
		public IGCM getGCM();
		public IMPNS getMPNS();
	}
	
	public interface IAPNS {
        public void setBadge(int count);
        public void setSound(String sound);
        public void setCategory(String category);
        public void setActionKey(String actionKey);
        /**
         * Custom APNS data is passed as a whole JSON object rather than field by field.
         */
        public void setPayload(JSONObject payload);
        public void setType(String type);
	}

	public interface IGCM {
		public void setPayload(JSONObject payload);
		public void setDelayWhileIdle(boolean delayWhileIdle);
		public void setTimeToLive(int timeToLive);
		public void setPriority(String priority);
		public void setVisibility(String visibility);
		public void setRedact(String redact);
		public void setCategory(String category);
		public void setSound(String sound);
		public void setBridge(boolean bridge);
		public void setSync(boolean sync);
		public void setCollapseKey(String collapseKey);
	}

	/**
	 * MPNS options are split by kind of notification, and each getter returns the toast, tile or
	 * raw view.
	 */
	public interface IMPNS {
		public IToast getToast();
		public ITile getTile();
		public IRaw getRaw();
	}

	public interface IToast {
		public void setParam(String param);
		public void setText1(String text1); 
		public void setText2(String text2);
	}

	/**
	 * Every tile option is a string except count, and there are nine numbered cycle image setters,
	 * 1 to 9.
	 */
	public interface ITile {
		public void setId(String id);
		public void setCount(int count);
		public void setTitle(String title);
		public void setBackgroundImage(String backgroundImage);
		public void setSmallBackgroundImage(String smallBackgroundImage);
		public void setWideBackgroundImage(String wideBackgroundImage);
		public void setWideBackBackgroundImage(String wideBackBackgroundImage);
		public void setWideBackContent(String wideBackContent);
		public void setBackBackgroundImage(String backBackgroundImage);
		public void setBackTitle(String backTitle);
		public void setBackContent(String backContent);
		public void setIconImage(String iconImage);
		public void setWideContent1(String wideContent1);
		public void setWideContent2(String wideContent2);
		public void setWideContent3(String wideContent3);
		public void setBackgroundColor(String backgroundColor);
		public void setCycleImage1(String cycleImage1);
		public void setCycleImage2(String cycleImage2);
		public void setCycleImage3(String cycleImage3);
		public void setCycleImage4(String cycleImage4);
		public void setCycleImage5(String cycleImage5);
		public void setCycleImage6(String cycleImage6);
		public void setCycleImage7(String cycleImage7);
		public void setCycleImage8(String cycleImage8);
		public void setCycleImage9(String cycleImage9);
	}
	
	/**
	 * A raw notification carries only a JSON payload.
	 */
	public interface IRaw {
		public void setPayload(JSONObject payload); 
	}

}
