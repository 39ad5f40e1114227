/*
 * Jackson mix-in for a full tag: name, description, creation and update times and the creation
 * mode are written, the mode through Jackson's handling of the Mode type. No other getter is
 * serialized.
 */
package com.ibm.pushworks.server.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.pushworks.server.common.Mode;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class TagMixin {

	@JsonProperty("name")
	public abstract String getName();
	
	@JsonProperty("description")
	public abstract String getDescription();
	
	@JsonProperty("createdTime")
	public abstract String getCreatedTime();
	
	@JsonProperty("lastUpdatedTime")
	public abstract String getLastUpdatedTime();
	
	@JsonProperty("createdMode")
	public abstract Mode getCreatedMode();
	
}
