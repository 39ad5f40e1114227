/*
 * Jackson mix-in for a subscription entry expanded with tag and device details. With getter
 * auto-detection off, exactly these eight getters are written, with tag and device fields under
 * prefixed keys. devicePlatform is declared as a String here, so it is written as plain text.
 */
package com.ibm.pushworks.server.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class DeviceSubscriptionExpandRefMixin {

	@JsonProperty("deviceId")
	public abstract String getDeviceId();
	
	@JsonProperty("userId")
	public abstract String getUserId();
	
	@JsonProperty("tagName")
	public abstract String getTagName();
	
	@JsonProperty("tagDescription")
	public abstract String getTagDescription();
	
	@JsonProperty("tagLastUpdatedTime")
	public abstract String getTagLastUpdatedTime();
	
	@JsonProperty("deviceAlias")
	public abstract String getDeviceAlias();
	
	@JsonProperty("devicePlatform")
	public abstract String getDevicePlatform();
	
	@JsonProperty("href")
	public abstract String getHref();
}
