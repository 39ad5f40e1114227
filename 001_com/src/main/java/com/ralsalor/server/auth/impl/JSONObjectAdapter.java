package com.ralsalor.server.auth.impl;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.ibm.json.java.JSONObject;

import java.io.IOException;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Stores a JSONObject as one JSON string value instead of a nested object.
 */
public class JSONObjectAdapter extends TypeAdapter<JSONObject> {

	@Override
	public void write(JsonWriter writer, JSONObject json) throws IOException {
		// Convert to JSON string using IBM JSONObject
		if (json == null) {
			writer.nullValue();
			return;
		}
		// JSON-escape the serialized object before writing it as a string value
		String strJson = json.serialize();
		// read must undo this exactly: unescape first, then parse.
		String esacped = StringEscapeUtils.escapeJson(strJson);
		writer.value(esacped);
	}

	@Override
	public JSONObject read(JsonReader reader) throws IOException {

		// A JSON null reads back as null, matching write.
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull();
			return null;
		}

		String value = reader.nextString();

		// JSON-unescape the string value before parsing it

		String jsonStr = StringEscapeUtils.unescapeJson(value);

		return JSONObject.parse(jsonStr);
	}
}
