/*
 * A raw MPNS message that carries an opaque byte payload, built through its Builder on top of the
 * shared WindowsMessage fields. toMessage sends the payload bytes as they are, toJson
 * Base64-encodes them, and toString lists them as numbers. A null payload gives an empty JSON
 * object and the string "RawMessage()".
 */
package com.ibm.pushworks.server.notification.mpns;

import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.notification.windows.WindowsMessage;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Base64;

/**
 * A raw message is a message sent to the application 
 */
public final class MPNSRawMessage extends MPNSMessage implements Serializable {

	private static final long serialVersionUID = 7296634609674303508L;
	private static final String PARAM_PAYLOAD = "payload";
	/**
	 * The same array reference handed to the builder, kept without copying.
	 */
	private final byte[] payload;
	
	public static final class Builder extends WindowsMessage.Builder {
		private byte[] payload;
		public Builder() {}		
		public Builder payload(byte[] payload) {
			this.payload = payload; 
			return this;
		}
		public MPNSRawMessage build() {
			return new MPNSRawMessage(this);
		}
	}
	
	private MPNSRawMessage(MPNSRawMessage.Builder builder) {
		super(builder);
		this.payload = builder.payload;
	}
	
	public byte[] payload() {
		return payload;
	}
	
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder("RawMessage(");
		if (payload != null) { 
			builder.append(PARAM_PAYLOAD).append("=").append(Arrays.toString(payload));
		}
        builder.append(")");
        return builder.toString();
	}
	
	@Override
	public JSONObject toJson(){ 	
		JSONObject json = new JSONObject();
		if (payload != null) {
			// The JSON holds the byte array as a Base64 string.
			json.put(PARAM_PAYLOAD, Base64.getEncoder().encodeToString(payload));
		}
		return json;
	}

	/**
	 * The body sent is the payload array itself, or null if the builder was never given one.
	 */
	@Override
	public byte[] toMessage() {
		return payload;
	}	
}
