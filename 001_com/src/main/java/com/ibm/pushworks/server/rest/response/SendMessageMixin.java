/*
 * Jackson mix-in for a sent message: messageId, the full message JSON under the key message and
 * the processing delay timeout under delayTimeout are the only fields written.
 */
package com.ibm.pushworks.server.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.json.java.JSONObject;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)


public abstract class SendMessageMixin {

	@JsonProperty("messageId")
	public abstract String getMessageId();
	
	@JsonProperty("message")
	public abstract JSONObject getFullMessageJson();

	@JsonProperty("delayTimeout")
	public abstract long getMessageProcessingDelayTimeOut();
	
	
	
}
