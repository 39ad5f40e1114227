/*
 * Jackson mix-in that turns off getter and is-getter auto-detection, so a class it is attached to
 * serializes only these eleven annotated getters, under these names. Unlike the reference variants
 * it has no href. Instead it adds creation and update times and the creation mode. Platform and
 * Mode values go through Jackson's handling of those types rather than being written as strings.
 */
package com.ibm.pushworks.server.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.pushworks.server.common.Mode;
import com.ibm.pushworks.server.common.Platform;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class DeviceMixin {

	@JsonProperty("alias")
	public abstract String getAlias();

	@JsonProperty("deviceId")
	public abstract String getDeviceId();
	
	@JsonProperty("userId")
	public abstract String getUserId();
	
	@JsonProperty("platform")
	public abstract Platform getPlatform();
	
	@JsonProperty("latitude")
	public abstract String getLatitude();
	
	@JsonProperty("locale")
	public abstract String getLocale();
	
	@JsonProperty("longitude")
	public abstract String getLongitude();
	
	@JsonProperty("token")
	public abstract String getToken();
	
	@JsonProperty("createdTime")
	public abstract String getCreatedTime();

	@JsonProperty("lastUpdatedTime")
	public abstract String getLastUpdatedTime();
	
	@JsonProperty("createdMode")
	public abstract Mode getCreatedMode();
}
