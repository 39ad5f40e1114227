/*
 * Jackson mix-in that annotates both getters and setters, so the same deviceId, tagName and userId
 * keys are used when writing and when reading JSON. Getter auto-detection is off, so no other
 * getter is serialized.
 */
package com.ibm.pushworks.server.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class DeviceSubscriptionMixin {

	@JsonProperty("deviceId")
	public abstract String getDeviceId();

	@JsonProperty("deviceId")
	public abstract void setDeviceId(String deviceId);

	@JsonProperty("tagName")
	public abstract String getTagName();

	@JsonProperty("tagName")
	public abstract void setTagName(String tagName);

	@JsonProperty("userId")
	public abstract String getUserId();
	
	@JsonProperty("userId")
	public abstract void setUserId(String userId);
}
