/*
 * Jackson mix-in for a message status entry that writes only messageId, status and the additional
 * info, the last under the annotation's key AddiationalInfo.
 */
package com.ibm.pushworks.server.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)

public abstract class PushMessageStatusMixin {
	
	@JsonProperty("messageId")
	public abstract String getMessageId();

	@JsonProperty("status")
	public abstract String getStatus();
	
	@JsonProperty("AddiationalInfo")
	public abstract String getAdditionalInfo();

}
