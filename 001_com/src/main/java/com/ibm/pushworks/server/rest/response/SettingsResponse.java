package com.ibm.pushworks.server.rest.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

/**
 * Nulls omitted, though the only field is always set.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class SettingsResponse {

	/**
	 * Static, so never written. apnsconf keeps the literal "{{base_url}}" and "{applicationId}"
	 * placeholders.
	 */
	@JsonIgnore
	private static String BASE_PATH = "{{base_url}}";

	/**
	 * The settings to GET. To see the apnsConf for this application. In this
	 * case the results would be a collection of apnsConf(s).
	 */
	private String apnsconf = BASE_PATH + "apps/{applicationId}/settings/apnsConf";

	/**
	 * @return the apnsconf
	 */
	public String getApnsconf() {
		return this.apnsconf;
	}
	
	/**
	 * Returns indented JSON holding only apnsconf, or null if serialization throws.
	 */
	@Override
	public String toString() {
		String json = null;

		// now write it out
		ObjectMapper om = new ObjectMapper();
		AnnotationIntrospector introspector = new JacksonAnnotationIntrospector();
		om.setAnnotationIntrospector(introspector);
		om.setAnnotationIntrospector(introspector);
		om.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
		om.configure(SerializationFeature.INDENT_OUTPUT, true);

		try {
			json = om.writer().writeValueAsString(this);
		} catch (Exception e) {
			//do nothing
		}
		return json;
	}

}
