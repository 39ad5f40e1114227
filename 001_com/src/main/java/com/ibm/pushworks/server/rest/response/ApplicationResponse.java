package com.ibm.pushworks.server.rest.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

/**
 * Null fields are left out of the JSON, so applicationId and environment appear only once set.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ApplicationResponse {

	/**
	 * Static, so Jackson never writes it. Every link below starts with this literal prefix and
	 * keeps "{applicationId}" unresolved, e.g. "{{base_url}}apps/{applicationId}/devices".
	 */
	@JsonIgnore
	private static String BASE_PATH = "{{base_url}}";

	/**
	 * The unique Mobile Push application ID.
	 */
	private String applicationId;

	private String environment;

	/**
	 * The settings to create.
	 */
	private String settings = BASE_PATH + "apps/{applicationId}/settings";

	/**
	 * The devices to create.
	 */
	private String devices = BASE_PATH + "apps/{applicationId}/devices";

	/**
	 * The tags to create.
	 */
	private String tags = BASE_PATH + "apps/{applicationId}/tags";

	/**
	 * The link fields have no setters, so each instance carries the same five fixed templates.
	 */
	public ApplicationResponse() {

	}

	/**
	 * The subscriptions to create
	 */
	private String subscriptions = BASE_PATH + "apps/{applicationId}/subscriptions";

	/**
	 * The messages to create
	 */
	private String messages = BASE_PATH + "apps/{applicationId}/messages";

	/**
	 * @return the applicationId
	 */
	public String getApplicationId() {
		return this.applicationId;
	}

	/**
	 * @return the environment
	 */
	public String getEnvironment() {
		return this.environment;
	}

	/**
	 * @param environment
	 *            the environment to set
	 */
	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	/**
	 * @param id
	 *            the applicationId to set
	 */
	public void setApplicationId(String id) {
		this.applicationId = id;
	}

	/**
	 * @return the settings
	 */
	public String getSettings() {
		return this.settings;
	}

	/**
	 * @return the tags
	 */
	public String getTags() {
		return this.tags;
	}

	/**
	 * @return the devices
	 */
	public String getDevices() {
		return this.devices;
	}

	public String getSubscriptions() {
		return this.subscriptions;
	}

	public String getMessages() {
		return this.messages;
	}

	/**
	 * Returns indented JSON of the getter values, or null if serialization throws, because the
	 * exception is swallowed.
	 */
	@Override
	public String toString() {
		String json = null;

		// now write it out
		ObjectMapper om = new ObjectMapper();
		AnnotationIntrospector introspector = new JacksonAnnotationIntrospector();
		om.getDeserializationConfig().withAppendedAnnotationIntrospector(
				introspector);

		om.getSerializationConfig().withAppendedAnnotationIntrospector(
				introspector);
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
