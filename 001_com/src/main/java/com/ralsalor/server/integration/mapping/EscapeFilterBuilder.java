/*
 * Builds a SAX filter that rewrites character data and attribute values before they reach the next
 * handler, turning each backslash, quote and control character into its JSON escape. Both
 * overridden callbacks pass their text through escape, which works one character at a time.
 */
package com.ralsalor.server.integration.mapping;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Escapes text and attribute values as inside a JSON string (backslash, quote and control
 * characters), so that an XSL transformation that writes JSON can copy them into its strings.
 */
public class EscapeFilterBuilder implements FilterBuilder {

	@Override
	public XMLReader buildFilter(XMLReader parent) {
		return new XMLFilterImpl(parent) {
			@Override
			public void characters(char[] ch, int start, int length) throws SAXException {
				// A parser may deliver one text node over several calls; since each character is
				// escaped on its own, splitting the text never changes the output.
				String escaped = escape(new String(ch, start, length));
				super.characters(escaped.toCharArray(), 0, escaped.length());
			}

			@Override
			public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
				// Attributes has no setters, so a mutable copy is made; names, types and order
				// stay, only values are replaced by index.
				AttributesImpl escaped = new AttributesImpl(atts);
				for (int i = 0; i < escaped.getLength(); i++) {
					escaped.setValue(i, escape(escaped.getValue(i)));
				}
				super.startElement(uri, localName, qName, escaped);
			}
		};
	}

	static String escape(String text) {
		StringBuilder res = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '\\': res.append("\\\\"); break;
			case '"': res.append("\\\""); break;
			case '\n': res.append("\\n"); break;
			case '\r': res.append("\\r"); break;
			case '\t': res.append("\\t"); break;
			default:
				if (c < 0x20) {
					res.append(String.format("\\u%04x", (int) c));
				} else {
					res.append(c);
				}
			}
		}
		return res.toString();
	}
}
