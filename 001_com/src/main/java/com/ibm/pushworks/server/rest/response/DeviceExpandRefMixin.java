/*
 * Jackson mix-in for a device reference with expanded details. Once attached to a target class, it
 * switches off automatic getter detection, so only these nine annotated getters are written, under
 * the names given. Alongside the device and user IDs it adds platform, alias, token, locale,
 * coordinates and href. Every other getter on the target stays out of the JSON.
 */
package com.ibm.pushworks.server.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.pushworks.server.common.Platform;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class DeviceExpandRefMixin {

	@JsonProperty("deviceId")
	public abstract String getDeviceId();
	
	@JsonProperty("userId")
	public abstract String getUserId();
	
	@JsonProperty("platform")
	public abstract Platform getPlatform();
	
	@JsonProperty("alias")
	public abstract String getAlias();
	
	@JsonProperty("token")
	public abstract String getToken();
	
	@JsonProperty("locale")
	public abstract String getLocale();
	
	@JsonProperty("latitude")
	public abstract String getLatitude();

	@JsonProperty("longitude")
	public abstract String getLongitude();
	
	@JsonProperty("href")
	public abstract String getHref();
}
