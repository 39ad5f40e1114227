package com.ibm.pushworks.server.notification.wns;

import com.ibm.pushworks.server.notification.windows.WindowsMessage;

import java.io.Serializable;

/**
 * The base message for WNS: toast, tile, badge and raw messages. Besides the common Windows
 * message fields it carries the WNS time to live (X-WNS-TTL, 0 for none) and cache policy.
 */
public abstract class WNSMessage extends WindowsMessage implements Serializable {

	private static final long serialVersionUID = 4117356207236327437L;

	private final long expirationTime;
	private final String cachePolicy;

	public abstract static class Builder extends WindowsMessage.Builder {
		private long expirationTime;
		private String cachePolicy;

		public Builder expirationTime(long value) {
			expirationTime = value;
			return this;
		}

		public Builder cachePolicy(String value) {
			cachePolicy = value;
			return this;
		}
	}

	protected WNSMessage(Builder builder) {
		super(builder);
		this.expirationTime = builder.expirationTime;
		this.cachePolicy = builder.cachePolicy;
	}

	public long expirationTime() {
		return expirationTime;
	}

	public String cachePolicy() {
		return cachePolicy;
	}
}
