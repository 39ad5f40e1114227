/*
 * Jackson mix-in that writes only messageId, message and the additional info. The additional info
 * goes under the key AddiationalInfo, exactly as the annotation gives it, whatever the getter is
 * called.
 */
package com.ibm.pushworks.server.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)

public abstract class PushMessageByStatusMixin {
	
	@JsonProperty("messageId")
	public abstract String getMessageId();
	
	@JsonProperty("message")
	public abstract String getMessage();
	
	@JsonProperty("AddiationalInfo")
	public abstract String getAdditionalInfo();

}
