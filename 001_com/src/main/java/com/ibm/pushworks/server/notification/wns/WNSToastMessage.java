/*
 * Renders a toast notification as UTF-8 XML from launch and duration strings plus JSON "visual"
 * and "audio" objects. The nested Builder flattens the visual object, its single nested binding
 * object and the audio object into separate fields, and build() copies them into the private
 * constructor. toMessage() rebuilds the nesting toast > visual > binding > text/image and then
 * adds an audio element. It returns null when the binding supplied no template.
 */
package com.ibm.pushworks.server.notification.wns;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public final class WNSToastMessage extends WNSMessage implements Serializable {
	
	private static final long serialVersionUID = 6260948505826775055L;
	
	/**
	 * Launch and duration are written only when non-null, after escaping, and are not checked
	 * against any set of values.
	 */
	private final String launch;
	private final String duration;
	// audio
	private final String src;
	private final Boolean loop;
	private final Boolean silent;
	// visual
	private final int visualVersion;
	private final String visualLang;
	private final String visualBaseUri;
	private final String visualBranding;
	private final Boolean visualAddImageQuery;
	// visual -> binding
	private final String bindingLang;
	private final String bindingBaseUri;
	private final String bindingBranding;
	private final Boolean bindingAddImageQuery;
	/**
	 * Required: while it is null, toMessage() produces no payload at all.
	 */
	private final String template;
	private final String fallback;
	/**
	 * Raw JSON arrays of text and image objects, read only when toMessage() runs; their elements
	 * must be JSONObjects, or a ClassCastException follows.
	 */
	private final JSONArray text;
	private final JSONArray image;

	public final static class Builder extends WNSMessage.Builder {
		private String launch;
		private String duration;
		// audio
		private String src;
		private Boolean loop;
		private Boolean silent;
		// visual
		private int visualVersion;
		private String visualLang;
		private String visualBaseUri;
		private String visualBranding;
		private Boolean visualAddImageQuery;
		// visual -> binding
		private String bindingLang;
		private String bindingBaseUri;
		private String bindingBranding;
		private Boolean bindingAddImageQuery;
		private String template;
		private String fallback;
		private JSONArray text;
		private JSONArray image;
		
		public Builder launch(String launch) {
			this.launch = launch;
			return this;
		}
		
		public Builder duration(String duration) {
			this.duration = duration;
			return this;
		}
		
		/**
		 * Fills the visual fields and, from the value under "binding", the binding fields; that
		 * value must be a single JSONObject, and an array throws ClassCastException. A missing or
		 * empty binding object leaves the binding fields untouched, so template stays null. A
		 * repeat call keeps the earlier version when "version" is absent.
		 */
		public Builder visual(JSONObject visualObject) {
			if(visualObject != null && !visualObject.isEmpty()) {
				Number n = (Number) visualObject.get("version");
				if(n != null) {
					this.visualVersion = n.intValue();
				}
				this.visualLang = (String) visualObject.get("lang");
				this.visualBaseUri = (String) visualObject.get("baseUri");
				this.visualBranding = (String) visualObject.get("branding");
				this.visualAddImageQuery = (Boolean) visualObject.get("addImageQuery");
				JSONObject bindingObject = (JSONObject) visualObject.get("binding");
				if(bindingObject != null && !bindingObject.isEmpty()) {
					this.template = (String) bindingObject.get("template");
					this.fallback = (String) bindingObject.get("fallback");
					this.bindingLang = (String) bindingObject.get("lang");
					this.bindingBaseUri = (String) bindingObject.get("baseUri");
					this.bindingBranding = (String) bindingObject.get("branding");
					this.bindingAddImageQuery = (Boolean) bindingObject.get("addImageQuery");
					this.text = (JSONArray) bindingObject.get("text");
					this.image = (JSONArray) bindingObject.get("image");
				}
			}
			return this;
		}
		
		/**
		 * A non-empty object overwrites all three audio fields, with absent keys becoming null; a
		 * null or empty object changes nothing.
		 */
		public Builder audio(JSONObject audioObject) {
			if(audioObject != null && !audioObject.isEmpty()) {
				this.src = (String) audioObject.get("src");
				this.loop = (Boolean) audioObject.get("loop");
				this.silent = (Boolean) audioObject.get("silent");
			}
			return this;
		}

		public WNSToastMessage build() {
			return new WNSToastMessage(this);
		}
		
	}
	
	/**
	 * The text and image arrays are stored by reference, not copied.
	 */
	private WNSToastMessage(Builder builder) {
		super(builder);
		this.launch = builder.launch;
		this.duration = builder.duration;
		this.src = builder.src;
		this.loop = builder.loop;
		this.silent = builder.silent;
		this.visualVersion = builder.visualVersion;
		this.visualLang = builder.visualLang;
		this.visualBaseUri = builder.visualBaseUri;
		this.visualBranding = builder.visualBranding;
		this.visualAddImageQuery = builder.visualAddImageQuery;
		this.bindingLang = builder.bindingLang;
		this.bindingBaseUri = builder.bindingBaseUri;
		this.bindingBranding = builder.bindingBranding;
		this.bindingAddImageQuery = builder.bindingAddImageQuery;
		this.template = builder.template;
		this.fallback = builder.fallback;
		this.text = builder.text;
		this.image = builder.image;
	}
	
	/**
	 * The same five-character escaping is applied to every string attribute and every text
	 * content; callers pass only non-null values.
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
		// Checking the template first means no partial XML is built when it is missing.
		if(this.template == null) { // template must be specified
			return null;
		}
		StringBuilder message = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><toast");
		if(this.launch != null) {
			message.append(" launch=\"" + escapeXml(this.launch) + "\"");
		}
		if(this.duration != null) {
			message.append(" duration=\"" + escapeXml(this.duration) + "\"");
		}
		// Closes the toast start tag and opens visual in one step, so toast attributes must all be
		// appended before this line.
		message.append("><visual");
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
		message.append(">");
		// The early return guarantees a non-null template here, so it is written unconditionally.
		message.append("<binding template=\"" + escapeXml(this.template) + "\"");
		if(this.fallback != null) {
			message.append(" fallback=\"" + escapeXml(this.fallback) + "\"");
		}
		if(this.bindingLang != null) {
			message.append(" lang=\"" + escapeXml(this.bindingLang) + "\"");
		}
		if(this.bindingBaseUri != null) {
			message.append(" baseUri=\"" + escapeXml(this.bindingBaseUri) + "\"");
		}
		if(this.bindingBranding != null) {
			message.append(" branding=\"" + escapeXml(this.bindingBranding) + "\"");
		}
		if(this.bindingAddImageQuery != null) {
			message.append(" addImageQuery=\"" + this.bindingAddImageQuery + "\"");
		}
		message.append(">");
		
		if(this.text != null && !this.text.isEmpty()) {
			// Ids are 1-based array positions; null or empty entries are skipped but keep their
			// position, so [null, {"content":"Hi"}] gives <text id="2">Hi</text>.
			for(int i = 1; i <= this.text.size(); i++) {
				JSONObject textObject = (JSONObject) this.text.get(i - 1);
				if(textObject != null && !textObject.isEmpty()) {
					message.append("<text id=\"" + i + "\"");
					String temp = (String) textObject.get("lang");
					if(temp != null) {
						message.append(" lang=\"" + escapeXml(temp) + "\"");
					}
					message.append(">");
					temp = (String) textObject.get("content");
					if(temp != null) {
						message.append(escapeXml(temp));
					}
					message.append("</text>");
				}
			}
		}
		
		if(this.image != null && !this.image.isEmpty()) {
			// Images are numbered the same way but independently of the text ids. A Boolean
			// addImageQuery prints as "true" or "false".
			for(int i = 1; i <= this.image.size();  i++) {
				JSONObject imageObject = (JSONObject) this.image.get(i - 1);
				if(imageObject != null && !imageObject.isEmpty()) {
					message.append("<image id=\"" + i + "\"");
					String temp = (String) imageObject.get("src");
					if(temp != null) {
						message.append(" src=\"" + escapeXml(temp) + "\"");
					}
					temp = (String) imageObject.get("alt");
					if(temp != null) {
						message.append(" alt=\"" + escapeXml(temp) + "\"");
					}
					Boolean addImageQuery = (Boolean) imageObject.get("addImageQuery");
					if(addImageQuery != null) {
						message.append(" addImageQuery=\"" + addImageQuery + "\"");
					}
					message.append("/>");
				}
			}
		}
		
		message.append("</binding></visual>");
		
		// The audio element is always written, and with no audio data it is a bare <audio/>.
		message.append("<audio");
		if(this.src != null) {
			message.append(" src=\"" + escapeXml(this.src) + "\"");
		}
		if(this.loop != null) {
			message.append(" loop=\"" + this.loop + "\"");
		}
		if(this.silent != null) {
			message.append(" silent=\"" + this.silent + "\"");
		}
		message.append("/>");
		
		message.append("</toast>");
		try {
			// UTF-8 matches the encoding declared in the prolog.
			return message.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Should never happen
			throw new RuntimeException(e);
		}
		
	}
}
