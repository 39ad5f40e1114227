package com.ralsalor.integration.notification.mpns;

/**
 * A toast message. Its XML is the push service's toast message's, which it is handed on to.
 */
public final class MPNSToastMessage extends MPNSMessage {

	private final com.ibm.pushworks.server.notification.mpns.MPNSToastMessage toast;

	/**
	 * Unset fields stay out of the message.
	 */
	public static final class Builder extends MPNSMessage.Builder {
		private final com.ibm.pushworks.server.notification.mpns.MPNSToastMessage.Builder toast = new com.ibm.pushworks.server.notification.mpns.MPNSToastMessage.Builder();

		public Builder text1(String value) {
			toast.text1(value);
			return this;
		}

		public Builder text2(String value) {
			toast.text2(value);
			return this;
		}

		public Builder param(String value) {
			toast.param(value);
			return this;
		}

		public Builder alias(String value) {
			toast.alias(value);
			return this;
		}

		public MPNSToastMessage build() {
			return new MPNSToastMessage(this);
		}
	}

	private MPNSToastMessage(Builder builder) {
		super(builder);
		toast = builder.toast.build();
	}

	@Override
	public byte[] toMessage() {
		return toast.toMessage();
	}
}
