/*
 * Jackson mix-in that limits a serialized device to its deviceId, userId and href, since getter
 * auto-detection is off and only these three annotated getters are written.
 */
package com.ibm.pushworks.server.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class DeviceRefMixin {

	@JsonProperty("deviceId")
	public abstract String getDeviceId();

	@JsonProperty("userId")
	public abstract String getUserId();

	@JsonProperty("href")
	public abstract String getHref();
}
