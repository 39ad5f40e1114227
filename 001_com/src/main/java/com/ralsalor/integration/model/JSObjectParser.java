package com.ralsalor.integration.model;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.common.js.type.JSObject;
import com.ralsalor.common.js.util.JSObjectConverter;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a script object from XML read through SAX. Each element becomes a property of its
 * parent under its local name; an element repeated under one parent becomes an array. An element
 * with only text becomes a string. Attributes become properties of their element, and the text of
 * an element that has attributes or children is kept under "CDATA".
 */
public class JSObjectParser extends DefaultHandler {

	private static final String TEXT_KEY = "CDATA";

	private static class Element {
		final String name;
		final JSONObject members = new JSONObject();
		final StringBuilder text = new StringBuilder();

		Element(String name) {
			this.name = name;
		}
	}

	private final LinkedList<Element> open = new LinkedList<Element>();
	private Element document = new Element(null);

	@Override
	public void startDocument() {
		document = new Element(null);
		open.clear();
		open.push(document);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		Element element = new Element(name(localName, qName));
		for (int i = 0; i < attributes.getLength(); i++) {
			element.members.put(name(attributes.getLocalName(i), attributes.getQName(i)), attributes.getValue(i));
		}
		open.push(element);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		open.peek().text.append(ch, start, length);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void endElement(String uri, String localName, String qName) {
		Element element = open.pop();
		String text = element.text.toString().trim();
		Object value = element.members;
		if (element.members.isEmpty()) {
			value = text;
		} else if (text.length() > 0) {
			element.members.put(TEXT_KEY, text);
		}
		JSONObject parent = open.peek().members;
		Object existing = parent.get(element.name);
		if (existing == null) {
			parent.put(element.name, value);
		} else if (existing instanceof JSONArray) {
			((JSONArray) existing).add(value);
		} else {
			JSONArray array = new JSONArray();
			array.add(existing);
			array.add(value);
			parent.put(element.name, array);
		}
	}

	private static String name(String localName, String qName) {
		return localName == null || localName.isEmpty() ? qName : localName;
	}

	/**
	 * The object of the whole document, which holds the root element under its name.
	 */
	public JSObject getRes() {
		return (JSObject) JSObjectConverter.jsonToScriptable(document.members);
	}
}
