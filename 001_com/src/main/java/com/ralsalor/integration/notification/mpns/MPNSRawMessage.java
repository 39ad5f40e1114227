/*
 * Builds a raw push message whose bytes are exactly the payload set on its builder.
 */
package com.ralsalor.integration.notification.mpns;

/**
 * A raw message: its payload reaches the application as it is.
 */
public final class MPNSRawMessage extends MPNSMessage {

	private final byte[] payload;

	public static final class Builder extends MPNSMessage.Builder {
		private byte[] payload;

		public Builder payload(byte[] value) {
			payload = value;
			return this;
		}

		public MPNSRawMessage build() {
			return new MPNSRawMessage(this);
		}
	}

	private MPNSRawMessage(Builder builder) {
		super(builder);
		payload = builder.payload;
	}

	@Override
	public byte[] toMessage() {
		// Returns the builder's array itself, not a copy; with no payload set, null.
		return payload;
	}
}
