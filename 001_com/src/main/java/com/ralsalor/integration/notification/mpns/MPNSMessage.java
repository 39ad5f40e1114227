package com.ralsalor.integration.notification.mpns;

/**
 * A message for one Windows Phone device address (its channel URI), on behalf of an application
 * and an event source: a raw, tile or toast message.
 */
public abstract class MPNSMessage {

	private final String applicationId;
	private final String uri;
	private final String eventSourceId;

	public abstract static class Builder {
		private String applicationId;
		private String uri;
		private String eventSourceId;

		public Builder applicationId(String value) {
			applicationId = value;
			return this;
		}

		public Builder uri(String value) {
			uri = value;
			return this;
		}

		public Builder eventSourceId(String value) {
			eventSourceId = value;
			return this;
		}
	}

	protected MPNSMessage(Builder builder) {
		applicationId = builder.applicationId;
		uri = builder.uri;
		eventSourceId = builder.eventSourceId;
	}

	public String applicationId() {
		return applicationId;
	}

	public String uri() {
		return uri;
	}

	public String eventSourceId() {
		return eventSourceId;
	}

	/**
	 * The body of the HTTP request to the device address.
	 */
	public abstract byte[] toMessage();
}
