/*
 * Jackson mix-in for a subscription reference: with getter auto-detection off, only deviceId,
 * consumerId, tagName, userId and href are written. Key names come from the annotations, so
 * renaming a Java method does not change the JSON.
 */
package com.ibm.pushworks.server.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class DeviceSubscriptionRefMixin {

	@JsonProperty("deviceId")
	public abstract String getDeviceId();
	
	@JsonProperty("consumerId")
	public abstract String getConsumerId();
	
	@JsonProperty("tagName")
	public abstract String getTagName();
	
	@JsonProperty("userId")
	public abstract String getUserId();
	
	@JsonProperty("href")
	public abstract String getHref();
}
