/*
 * Jackson mix-in for a push message: only messageId and alert reach the JSON, since disabled
 * auto-detection hides every other getter.
 */
package com.ibm.pushworks.server.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class PushMessageMixin {
	
	@JsonProperty("messageId")
	public abstract String getMessageId();

	@JsonProperty("alert")
	public abstract String getAlert();

}
