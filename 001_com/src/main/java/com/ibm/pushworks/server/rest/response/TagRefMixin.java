/*
 * Jackson mix-in for a tag reference that writes only the tag's name and its href link.
 */
package com.ibm.pushworks.server.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class TagRefMixin {

	@JsonProperty("name")
	public abstract String getName();
	
	@JsonProperty("href")
	public abstract String getHref();
}
