/*
 * Turns a JSON "visual" object into a UTF-8 XML tile document of the form tile > visual > binding
 * > text/image. The nested Builder copies the visual attributes and the raw binding array, and
 * build() passes them to the private constructor. The binding entries are not checked until
 * toMessage() walks them. If any binding lacks a template, toMessage() returns null instead of
 * bytes.
 */
package com.ibm.pushworks.server.notification.wns;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public final class WNSTileMessage extends WNSMessage implements Serializable {
	
	private static final long serialVersionUID = 2695997825866014L;
	
	private final String tag;
	/**
	 * Zero is the unset default, and toMessage() writes a version attribute only when the value is
	 * non-zero.
	 */
	private final int visualVersion;
	private final String visualLang;
	private final String visualBaseUri;
	private final String visualBranding;
	/**
	 * Boxed so that a missing key (null) differs from false; only non-null values are written, as
	 * "true" or "false".
	 */
	private final Boolean visualAddImageQuery;
	private final String visualContentId;
	/**
	 * Raw array of binding objects; each element must be a JSONObject, or the cast in toMessage()
	 * throws ClassCastException.
	 */
	private final JSONArray binding;

	public final static class Builder extends WNSMessage.Builder {
		private String tag;
		private int visualVersion;
		private String visualLang;
		private String visualBaseUri;
		private String visualBranding;
		private Boolean visualAddImageQuery;
		private String visualContentId;
		private JSONArray binding;
		
		public Builder tag(String tag) {
			this.tag = tag;
			return this;
		}
		
		/**
		 * A null or empty object leaves the builder unchanged. On a repeat call every string,
		 * Boolean and the binding array are overwritten, and keys that are absent become null.
		 * visualVersion is the exception: it keeps its earlier value when the new object has no
		 * "version".
		 */
		public Builder visual(JSONObject visualObject) {
			if(visualObject != null && !visualObject.isEmpty()) {
				// Any Number is accepted and truncated by intValue(), so 2.7 becomes 2; a value
				// that is not a Number throws ClassCastException.
				Number n = (Number) visualObject.get("version");
				if(n != null) {
					visualVersion = n.intValue();
				}
				visualLang = (String) visualObject.get("lang");
				visualBaseUri = (String) visualObject.get("baseUri");
				visualBranding = (String) visualObject.get("branding");
				visualAddImageQuery = (Boolean) visualObject.get("addImageQuery");
				visualContentId = (String) visualObject.get("contentId");
				binding = (JSONArray) visualObject.get("binding");
			}
			return this;
		}
		
		public WNSTileMessage build() {
			return new WNSTileMessage(this);
		}
		
	}
	
	/**
	 * The binding array is stored by reference, so it stays the same object the builder read from
	 * the JSON.
	 */
	private WNSTileMessage(Builder builder) {
		super(builder);
		this.tag = builder.tag;
		this.visualVersion = builder.visualVersion;
		this.visualLang = builder.visualLang;
		this.visualBaseUri = builder.visualBaseUri;
		this.visualBranding = builder.visualBranding;
		this.visualAddImageQuery = builder.visualAddImageQuery;
		this.visualContentId = builder.visualContentId;
		this.binding = builder.binding;
	}
	
	public String getTag() {
		return this.tag;
	}
	
	/**
	 * Escapes the five XML special characters so a value can sit inside a quoted attribute or text
	 * content; for example a&"b becomes a&amp;&quot;b. The argument must be non-null, and every
	 * caller checks this first.
	 */
	private static String escapeXml(String value) {
		StringBuilder escaped = new StringBuilder(value.length());
		for(int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch(c) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&apos;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	@Override
	public byte[] toMessage() {
		StringBuilder message = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><tile><visual");
		if(this.visualVersion != 0) {
			message.append(" version=\"" + this.visualVersion + "\"");
		}
		if(this.visualLang != null) {
			message.append(" lang=\"" + escapeXml(this.visualLang) + "\"");
		}
		if(this.visualBaseUri != null) {
			message.append(" baseUri=\"" + escapeXml(this.visualBaseUri) + "\"");
		}
		if(this.visualBranding != null) {
			message.append(" branding=\"" + escapeXml(this.visualBranding) + "\"");
		}
		if(this.visualAddImageQuery != null) {
			message.append(" addImageQuery=\"" + this.visualAddImageQuery + "\"");
		}
		if(this.visualContentId != null) {
			message.append(" contentId=\"" + escapeXml(this.visualContentId) + "\"");
		}
		message.append(">");
		
		if(this.binding != null && !this.binding.isEmpty()) {
			for(int i = 0; i < this.binding.size(); i++) {
				JSONObject bindingObject = (JSONObject) this.binding.get(i);
				// Null or empty binding entries are skipped and produce no element.
				if(bindingObject != null && !bindingObject.isEmpty()) {
					message.append("<binding");
					
					// A missing template aborts the whole message, even if earlier bindings were
					// already appended, so callers must handle a null payload.
					String temp = (String) bindingObject.get("template");
					if(temp != null) {
						message.append(" template=\"" + escapeXml(temp) + "\"");
					} else {
						return null; // template must be specified
					}
					temp = (String) bindingObject.get("fallback");
					if(temp != null) {
						message.append(" fallback=\"" + escapeXml(temp) + "\"");
					}
					temp = (String) bindingObject.get("lang");
					if(temp != null) {
						message.append(" lang=\"" + escapeXml(temp) + "\"");
					}
					temp = (String) bindingObject.get("baseUri");
					if(temp != null) {
						message.append(" baseUri=\"" + escapeXml(temp) + "\"");
					}
					temp = (String) bindingObject.get("branding");
					if(temp != null) {
						message.append(" branding=\"" + escapeXml(temp) + "\"");
					}
					temp = (String) bindingObject.get("contentId");
					if(temp != null) {
						message.append(" contentId=\"" + escapeXml(temp) + "\"");
					}
					Boolean b = (Boolean) bindingObject.get("addImageQuery");
					if(b != null) {
						message.append(" addImageQuery=\"" + b + "\"");
					}
					message.append(">");
					
					JSONArray textArray = (JSONArray) bindingObject.get("text");
					if(textArray != null && !textArray.isEmpty()) {
						// Ids are 1-based array positions, so a skipped empty entry still uses up
						// its id: [{}, {"content":"Hi"}] gives <text id="2">Hi</text>.
						for(int j = 1; j <= textArray.size(); j++) {
							JSONObject textObject = (JSONObject) textArray.get(j - 1);
							if(textObject != null && !textObject.isEmpty()) {
								message.append("<text id=\"" + j + "\"");
								temp = (String) textObject.get("lang");
								if(temp != null) {
									message.append(" lang=\"" + escapeXml(temp) + "\"");
								}
								message.append(">");
								temp = (String) textObject.get("content");
								// A missing content still yields an empty element, such as <text
								// id="1"></text>.
								if(temp != null) {
									message.append(escapeXml(temp));
								}
								message.append("</text>");
							}
						}
					}
					
					JSONArray imageArray = (JSONArray) bindingObject.get("image");
					if(imageArray != null && !imageArray.isEmpty()) {
						// Image ids are counted separately from text ids, so the first image is id
						// 1 even after three texts.
						for(int k = 1; k <= imageArray.size(); k++) {
							JSONObject imageObject = (JSONObject) imageArray.get(k - 1);
							if(imageObject != null && !imageObject.isEmpty()) {
								message.append("<image id=\"" + k + "\"");
								temp = (String) imageObject.get("src");
								if(temp != null) {
									message.append(" src=\"" + escapeXml(temp) + "\"");
								}
								temp = (String) imageObject.get("alt");
								if(temp != null) {
									message.append(" alt=\"" + escapeXml(temp) + "\"");
								}
								b = (Boolean) imageObject.get("addImageQuery");
								if(b != null) {
									message.append(" addImageQuery=\"" + b + "\"");
								}
								message.append("/>");
							}
						}
					}
					message.append("</binding>");
				}
			}
		}
		
		message.append("</visual></tile>");
		try {
			// UTF-8 matches the encoding declared in the XML prolog.
			return message.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Should never happen
			throw new RuntimeException(e);
		}
	}
}
