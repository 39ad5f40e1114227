/*
 * Carries a ready-made byte payload, set through its builder, and returns it unchanged as the
 * message body.
 */
package com.ibm.pushworks.server.notification.wns;

import java.io.Serializable;

/**
 * A raw message is a message sent to the application as it is.
 */
public final class WNSRawMessage extends WNSMessage implements Serializable {

	private static final long serialVersionUID = -3567405311860617253L;
	private final byte[] payload;

	public static final class Builder extends WNSMessage.Builder {
		private byte[] payload;

		public Builder payload(byte[] payload) {
			this.payload = payload;
			return this;
		}

		public WNSRawMessage build() {
			return new WNSRawMessage(this);
		}
	}

	private WNSRawMessage(Builder builder) {
		super(builder);
		this.payload = builder.payload;
	}

	@Override
	public byte[] toMessage() {
		// The stored array itself is returned, so a caller that changes it changes the message.
		return payload;
	}
}
