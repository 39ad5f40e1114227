/*
 * Renders a badge value as the UTF-8 WNS badge XML document; the value comes from the nested
 * builder, which also passes the common WNS fields to the base class.
 */
package com.ibm.pushworks.server.notification.wns;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * A badge message sets the badge of the application's tile: a number or a glyph name.
 */
public final class WNSBadgeMessage extends WNSMessage implements Serializable {

	private static final long serialVersionUID = 1526043541963592816L;
	private final String value;

	public static final class Builder extends WNSMessage.Builder {
		private String value;

		public Builder value(String value) {
			this.value = value;
			return this;
		}

		public WNSBadgeMessage build() {
			return new WNSBadgeMessage(this);
		}
	}

	private WNSBadgeMessage(Builder builder) {
		super(builder);
		this.value = builder.value;
	}

	@Override
	public byte[] toMessage() {
		// Ampersands are replaced first so that the entities added by the later replacements are
		// not escaped again; for example "a<b&c" becomes "a&lt;b&amp;c".
		String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		try {
			return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><badge value=\"" + escaped + "\"/>").getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// The Java platform always supports UTF-8, so this branch only wraps the checked
			// exception.
			throw new RuntimeException(e);
		}
	}
}
