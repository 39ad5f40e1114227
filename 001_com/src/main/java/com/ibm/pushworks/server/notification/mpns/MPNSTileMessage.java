/*
 * The Builder records each tile property under its XML element name, the message copies that map,
 * and both outputs follow the map's order: toMessage writes one wp element per property inside a
 * Windows Phone tile notification, with the template picked from which properties are set, and
 * toJson writes the same properties under names with a lower-case first letter.
 */
package com.ibm.pushworks.server.notification.mpns;

import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.notification.windows.WindowsMessage;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A tile message updates the application's tile on a Windows Phone. The template follows the
 * properties that are set: cycle images make a cycle tile, an icon, wide content or background
 * color make an iconic tile, and anything else a flip tile.
 */
public final class MPNSTileMessage extends MPNSMessage implements Serializable {

	private static final long serialVersionUID = 3319485023651283746L;

	private final String id;
	/** The tile properties that are set, by the name of their XML element, in the order set. */
	private final LinkedHashMap<String, String> properties;

	/**
	 * True when any tile property is set: a title, a count of 0 or more, or any of the others.
	 */
	public static boolean isTileMessagePropertiesSet(String title, int count, String... otherProperties) {
		// A count below 0 counts as unset; with count -1, a null title and no non-null other
		// property the result is false.
		if (title != null || count >= 0) {
			return true;
		}
		for (String property : otherProperties) {
			if (property != null) {
				return true;
			}
		}
		return false;
	}

	public static final class Builder extends WindowsMessage.Builder {
		private String id;
		private final LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();

		private Builder set(String element, String value) {
			// Setting an element again replaces its value but keeps its first position in the
			// order.
			properties.put(element, value);
			return this;
		}

		public Builder id(String value) { id = value; return this; }
		public Builder title(String value) { return set("Title", value); }
		/**
		 * The count is kept as decimal text, so 5 is written as "5".
		 */
		public Builder count(int value) { return set("Count", String.valueOf(value)); }
		public Builder backgroundImage(String value) { return set("BackgroundImage", value); }
		public Builder smallBackgroundImage(String value) { return set("SmallBackgroundImage", value); }
		public Builder wideBackgroundImage(String value) { return set("WideBackgroundImage", value); }
		public Builder wideBackBackgroundImage(String value) { return set("WideBackBackgroundImage", value); }
		public Builder wideBackContent(String value) { return set("WideBackContent", value); }
		public Builder backBackgroundImage(String value) { return set("BackBackgroundImage", value); }
		public Builder backTitle(String value) { return set("BackTitle", value); }
		public Builder backContent(String value) { return set("BackContent", value); }
		public Builder smallIconImage(String value) { return set("SmallIconImage", value); }
		public Builder iconImage(String value) { return set("IconImage", value); }
		public Builder wideContent1(String value) { return set("WideContent1", value); }
		public Builder wideContent2(String value) { return set("WideContent2", value); }
		public Builder wideContent3(String value) { return set("WideContent3", value); }
		public Builder backgrounColor(String value) { return set("BackgroundColor", value); }
		public Builder cycleImage1(String value) { return set("CycleImage1", value); }
		public Builder cycleImage2(String value) { return set("CycleImage2", value); }
		public Builder cycleImage3(String value) { return set("CycleImage3", value); }
		public Builder cycleImage4(String value) { return set("CycleImage4", value); }
		public Builder cycleImage5(String value) { return set("CycleImage5", value); }
		public Builder cycleImage6(String value) { return set("CycleImage6", value); }
		public Builder cycleImage7(String value) { return set("CycleImage7", value); }
		public Builder cycleImage8(String value) { return set("CycleImage8", value); }
		public Builder cycleImage9(String value) { return set("CycleImage9", value); }

		public MPNSTileMessage build() {
			return new MPNSTileMessage(this);
		}
	}

	private MPNSTileMessage(Builder builder) {
		super(builder);
		this.id = builder.id;
		// Copied, so properties set on the builder afterwards do not change this message.
		this.properties = new LinkedHashMap<String, String>(builder.properties);
	}

	private String template() {
		// The cycle check runs first, so cycle images win: CycleImage1 together with IconImage
		// gives CycleTile.
		for (String element : properties.keySet()) {
			if (element.startsWith("CycleImage")) {
				return "CycleTile";
			}
		}
		for (String element : properties.keySet()) {
			// "Icon" matches both IconImage and SmallIconImage; BackgroundImage matches none of
			// these tests, so a title with a background image gives FlipTile.
			if (element.contains("Icon") || element.startsWith("WideContent") || element.equals("BackgroundColor")) {
				return "IconicTile";
			}
		}
		return "FlipTile";
	}

	@Override
	public String toString() {
		// A message with id 7 and title Hi prints as TileMessage(id=7,{Title=Hi}).
		return "TileMessage(" + (id != null ? "id=" + id + "," : "") + properties + ")";
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, String> property : properties.entrySet()) {
			String name = property.getKey();
			// WideContent1 becomes wideContent1; the template is not part of the JSON.
			json.put(Character.toLowerCase(name.charAt(0)) + name.substring(1), property.getValue());
		}
		if (id != null) {
			json.put("id", id);
		}
		return json;
	}

	@Override
	public byte[] toMessage() {
		StringBuilder message = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><wp:Notification xmlns:wp=\"WPNotification\" Version=\"2.0\"><wp:Tile");
		if (id != null) {
			message.append(" Id=\"").append(escapeXml(id)).append("\"");
		}
		message.append(" Template=\"").append(template()).append("\">");
		for (Map.Entry<String, String> property : properties.entrySet()) {
			// Element names come from the builder's fixed names, so only the values are escaped.
			message.append("<wp:").append(property.getKey()).append(">").append(escapeXml(property.getValue()))
					.append("</wp:").append(property.getKey()).append(">");
		}
		message.append("</wp:Tile></wp:Notification>");
		try {
			return message.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			// Every Java platform supports UTF-8, so this branch is not expected to run.
			throw new RuntimeException(ex);
		}
	}

	private static String escapeXml(String value) {
		// Ampersands go first so the entities added by the later replacements are not escaped
		// again; quotes are escaped too because the id is written inside an attribute.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
