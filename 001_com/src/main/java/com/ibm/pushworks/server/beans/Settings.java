/*
 * Groups the per-channel settings beans for a notification and builds each one from its own nested
 * map, passing the sub-map to that bean's map constructor. A channel whose key is missing or whose
 * value is not a map keeps its empty default bean, so no getter returns null.
 */
package com.ibm.pushworks.server.beans;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Settings Bean used as metadata for sending notifications
 */
public class Settings {
	private APNSSettings apns = new APNSSettings();
	private GCMSettings gcm = new GCMSettings();
	
	/**
	 * Jackson skips mpns and sms as properties, yet the map constructor below still reads both
	 * keys from the incoming map.
	 */
	@JsonIgnore
	private MPNSSettings mpns = new MPNSSettings();
	@JsonIgnore
	private SMSSettings sms = new SMSSettings();
	
	public Settings(){}
	
	@JsonCreator
	public Settings(Map<String,Object> properties){
		Object temp = properties.get("apns");
		if(temp != null && temp instanceof Map){
			Map<String,Object> apnsMap = (Map)temp;
			if(apnsMap != null){
				this.apns = new APNSSettings(apnsMap);
			}
		}
		temp = properties.get("gcm");
		if(temp != null && temp instanceof Map){
			Map<String,Object> gcmMap = (Map)temp;
			if(gcmMap != null){
				this.gcm = new GCMSettings(gcmMap);
			}
		}		
		temp = properties.get("mpns");
		if(temp != null && temp instanceof Map){
			Map<String,Object> mpnsMap = (Map)temp;
			if(mpnsMap != null){
				this.mpns = new MPNSSettings(mpnsMap);
			}
		}
		temp = properties.get("sms");
		if(temp != null && temp instanceof Map){
			Map<String,Object> smsMap = (Map)temp;
			if(smsMap != null){
				this.sms = new SMSSettings(smsMap);
			}
		}	
	}

	public APNSSettings getAPNS() {
		return apns;
	}
	public GCMSettings getGCM() {
		return gcm;
	}
	@JsonIgnore
	public MPNSSettings getMPNS() {
		return mpns;
	}
	@JsonIgnore
	public SMSSettings getSMS() {
		return sms;
	}
	
}
