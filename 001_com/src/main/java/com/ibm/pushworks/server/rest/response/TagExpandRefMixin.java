package com.ibm.pushworks.server.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Mix-in for an expanded tag link: the tag's name and description next to its href.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class TagExpandRefMixin {

	@JsonProperty("name")
	public abstract String getName();

	@JsonProperty("description")
	public abstract String getDescription();

	@JsonProperty("href")
	public abstract String getHref();
}
