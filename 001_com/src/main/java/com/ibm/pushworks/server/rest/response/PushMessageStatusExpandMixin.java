/*
 * Jackson mix-in for an expanded status entry that writes messageId, message, status and the
 * additional info under the key AddiationalInfo. No other getter of the target class is
 * serialized.
 */
package com.ibm.pushworks.server.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)

public abstract class PushMessageStatusExpandMixin {

	@JsonProperty("messageId")
	public abstract String getMessageId();
	
	@JsonProperty("message")
	public abstract String getMessage();
	
	@JsonProperty("status")
	public abstract String getStatus();
	
	@JsonProperty("AddiationalInfo")
	public abstract String getAdditionalInfo();
}
