/*
 * Builds the UTF-8 XML of a tile push message. Each builder setter stores one property in a map,
 * keyed by its element name, and build copies that map. toMessage then picks the template from
 * which keys are present and writes the non-null values, escaped, in the fixed ELEMENTS order. The
 * static check lets callers see whether any tile property was given before they build a message.
 */
package com.ralsalor.integration.notification.mpns;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A tile message (Windows Phone 8 tile XML). The template follows the properties that are set: a
 * cycle image makes a cycle tile, an icon, wide content or background color an iconic tile, and
 * anything else a flip tile. Unset properties stay out of the XML.
 */
public final class MPNSTileMessage extends MPNSMessage {

	/**
	 * The order of the tile's elements in the XML.
	 */
	private static final List<String> ELEMENTS = Arrays.asList("SmallBackgroundImage", "WideBackgroundImage",
			"WideBackBackgroundImage", "WideBackContent", "BackgroundImage", "SmallIconImage", "IconImage", "WideContent1",
			"WideContent2", "WideContent3", "CycleImage1", "CycleImage2", "CycleImage3", "CycleImage4", "CycleImage5",
			"CycleImage6", "CycleImage7", "CycleImage8", "CycleImage9", "Count", "Title", "BackBackgroundImage", "BackTitle",
			"BackContent", "BackgroundColor");

	/**
	 * Written as the Tile's Id attribute only when not null.
	 */
	private final String id;
	/**
	 * Maps element name to text; a key set to null still steers the template but is left out of
	 * the XML.
	 */
	private final Map<String, String> elements;

	/**
	 * True when any of the tile's properties is set; a count is set when it is 0 or more.
	 */
	public static boolean isTileMessagePropertiesSet(String title, int count, String... properties) {
		// Any negative count means unset, while 0 counts as set: (null, -1) with every property
		// null gives false, and (null, 0) gives true.
		if (title != null || count >= 0) {
			return true;
		}
		for (String property : properties) {
			if (property != null) {
				return true;
			}
		}
		return false;
	}

	public static final class Builder extends MPNSMessage.Builder {
		private String id;
		/**
		 * Setting a property again replaces its value.
		 */
		private final Map<String, String> elements = new HashMap<String, String>();

		private Builder set(String element, String value) {
			elements.put(element, value);
			return this;
		}

		public Builder id(String value) {
			id = value;
			return this;
		}

		public Builder title(String value) { return set("Title", value); }
		/**
		 * Kept as decimal text, so a negative count is written into the XML as given.
		 */
		public Builder count(int value) { return set("Count", Integer.toString(value)); }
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
		id = builder.id;
		// Copied so that later builder calls leave a built message unchanged.
		elements = new HashMap<String, String>(builder.elements);
	}

	/**
	 * Cycle images are looked for over all keys before the iconic ones, so they win. Title,
	 * IconImage and CycleImage2 give CycleTile; Title and WideContent1 give IconicTile; Title and
	 * Count give FlipTile.
	 */
	private String template() {
		for (String element : elements.keySet()) {
			if (element.startsWith("CycleImage")) {
				return "CycleTile";
			}
		}
		for (String element : elements.keySet()) {
			// Icon matches SmallIconImage and IconImage.
			if (element.contains("Icon") || element.startsWith("WideContent") || element.equals("BackgroundColor")) {
				return "IconicTile";
			}
		}
		return "FlipTile";
	}

	@Override
	public byte[] toMessage() {
		// The declared utf-8 matches the encoding applied to the finished string below.
		StringBuilder message = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><wp:Notification xmlns:wp=\"WPNotification\" Version=\"2.0\"><wp:Tile");
		if (id != null) {
			message.append(" Id=\"").append(escapeXml(id)).append('"');
		}
		message.append(" Template=\"").append(template()).append("\">");
		// Walking the fixed list rather than the map keeps the output order independent of the
		// order the setters were called in.
		for (String element : ELEMENTS) {
			String value = elements.get(element);
			if (value != null) {
				message.append("<wp:").append(element).append('>').append(escapeXml(value)).append("</wp:").append(element).append('>');
			}
		}
		message.append("</wp:Tile></wp:Notification>");
		return message.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String escapeXml(String value) {
		// The ampersand goes first, or the entities made here would be escaped again; a<b & 'c'
		// becomes a&lt;b &amp; &apos;c&apos;.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
