/*
 * Holds an immutable toast notification payload and turns it into the toast XML body as UTF-8
 * bytes. The nested builder's setters each store one optional string and return the builder for
 * chaining. build() hands the builder to the private constructor, which passes it to the
 * superclass and copies all five values. toMessage() writes an element only for each non-null
 * value, escaping every value through escapeXml, and returns null when text1, text2 and param are
 * all null, whatever alias and tag hold. toString() reports only text1, text2 and param.
 */
package com.ibm.pushworks.server.notification.mpns;

import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.notification.windows.WindowsMessage;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public final class MPNSToastMessage extends MPNSMessage implements Serializable {

	private static final long serialVersionUID = -1924633478491615568L;
	
	private static final String PARAM_TEXT1 = "text1";
	private static final String PARAM_TEXT2 = "text2";
	private static final String PARAM_PARAM = "param";
	
	private final String text1;
	private final String text2;
	private final String param;
	private final String alias;
	private final String tag;
	
	/**
	 * Extends the shared Windows builder so the same object can go to the superclass constructor
	 * through super(builder); any value left unset stays null and is simply left out of the XML.
	 */
	public static final class Builder extends WindowsMessage.Builder {
		
		private String text1;
		private String text2;
		private String param;
		private String alias;
		private String tag;

		public MPNSToastMessage.Builder text1(String value) {
			text1 = value;
			return this;
		}
		
		public MPNSToastMessage.Builder text2(String value) {
			text2 = value;
			return this;
		}
		
		public MPNSToastMessage.Builder param(String value) {
			param = value;
			return this;
		}
		
		public MPNSToastMessage.Builder alias(String value) {
			alias = value;
			return this;
		}
		
		public MPNSToastMessage.Builder tag(String value) {
			tag = value;
			return this;
		}

		public MPNSToastMessage build() {
			return new MPNSToastMessage(this);
		}
	}
			
	private MPNSToastMessage(Builder builder) {
		super(builder);
		text1 = builder.text1;
		text2 = builder.text2;
		param = builder.param;
		alias = builder.alias;
		tag = builder.tag;
	}
	
	public String text1() {
		return text1;
	}
	
	public String text2() {
		return text2;
	}
	
	public String param() {
		return param;
	}

	public String alias() {
		return alias;
	}
	
	public String tag() {
		return tag;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("ToastMessage(");

		if (text1 != null || text2 != null || param != null) {
			if(text1 != null) {
				builder.append(PARAM_TEXT1).append("=").append(text1).append(",");
			}

			if (text2 != null) {
				builder.append(PARAM_TEXT2).append("=").append(text2).append(",");
			}
			
			if (param != null) {
				builder.append(PARAM_PARAM).append("=").append(param).append(",");
			}
			
			// Drops the comma left after the last appended field; the outer check guarantees at
			// least one field was appended, so text1="Hi" alone gives "ToastMessage(text1=Hi)" and
			// no fields give "ToastMessage()".
			builder.delete(builder.length() - 1, builder.length());
		}

		builder.append(")");

		return builder.toString();
	}

	@Override
	public JSONObject toJson() {

		return null;
	}

	@Override
	public byte[] toMessage() {
		
		// A message that sets only alias and/or tag produces null instead of a toast document.
		if (text1 == null && text2 == null && param == null) {
			return null;
		}

		StringBuilder message = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><wp:Notification xmlns:wp=\"WPNotification\"><wp:Toast>");

		if (text1 != null) {
			message.append("<wp:Text1>" + escapeXml(text1) + "</wp:Text1>");
		}

		if (text2 != null) {
			message.append("<wp:Text2>" + escapeXml(text2) + "</wp:Text2>");
		}
		
		if (param != null) {
			message.append("<wp:Param>" + escapeXml(param) + "</wp:Param>");
		}
		
		// Custom pushworks parameters
		if (alias != null) {
			// These elements carry no wp: prefix, so they sit outside the declared namespace, next
			// to the standard toast fields.
			message.append("<alias>" + escapeXml(alias) + "</alias>");
		}
		
		if (tag != null) {
			message.append("<tag>" + escapeXml(tag) + "</tag>");
		}

		message.append("</wp:Toast> </wp:Notification>");

		try {
			// UTF-8 matches the encoding named in the XML header, and every JVM must support it,
			// so the catch only turns the checked exception into an unchecked one.
			return message.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		} 
	}

	/**
	 * Replaces the five predefined XML entity characters so user text cannot break the markup,
	 * e.g. "a<b" becomes "a&lt;b". The value must not be null, which is why callers check first.
	 */
	private static String escapeXml(String value) {
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				// Each char is looked at once, so already-escaped input is escaped again, e.g.
				// "&lt;" becomes "&amp;lt;".
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

}
