package com.ralsalor.server.auth.impl;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Lets gson write and read a value declared by an interface type: the value is written with the
 * name of its concrete class, which is used to read it back.
 */
public class InterfaceAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T> {

	private static final String CLASS_NAME = "className";
	private static final String DATA = "data";

	@Override
	public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject wrapper = new JsonObject();
		wrapper.addProperty(CLASS_NAME, src.getClass().getName());
		wrapper.add(DATA, context.serialize(src));
		return wrapper;
	}

	@Override
	public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		JsonObject wrapper = json.getAsJsonObject();
		String className = wrapper.get(CLASS_NAME).getAsString();
		try {
			return context.deserialize(wrapper.get(DATA), Class.forName(className));
		} catch (ClassNotFoundException e) {
			throw new JsonParseException(e);
		}
	}
}
