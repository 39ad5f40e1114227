/*
 * A Gson serializer and deserializer pair that writes a Date as a JSON number of milliseconds
 * since the epoch and reads that number back into a Date, so a round trip keeps the exact
 * millisecond.
 */
package com.ralsalor.core.auth.entities;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Stores a Date in a Cloudant document as its milliseconds since the epoch.
 */
public class DateGsonAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

	@Override
	public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
		return new JsonPrimitive(src.getTime());
	}

	@Override
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// getAsLong also parses a numeric string, so "1000" and 1000 give the same Date.
		return new Date(json.getAsLong());
	}
}
