/*
 * Stand-in for the JSON4J library: parsing hands on to Jackson, and writing goes
 * through a Jackson generator. Objects become JSONObject, arrays JSONArray, integral
 * numbers Long, other numbers Double.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * read converts the Jackson tree with toValue and then checks the requested type, so a JSON null,
 * empty input or wrong-typed result, or a source that is neither a String nor an InputStream,
 * becomes an IOException. Writing walks maps (keys via String.valueOf), collections, arrays,
 * numbers and booleans onto the generator, and any other value is written as its toString text.
 */
public class JSON {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static JSONArtifact parse(String str) throws IOException {
		return read(str, JSONArtifact.class);
	}

	/** Parses a String or an InputStream; any failure, or a document of another type, is an IOException. */
	static <T> T read(Object source, Class<T> type) throws IOException {
		JsonNode node = null;
		if (source instanceof String) {
			node = MAPPER.readTree((String) source);
		} else if (source instanceof InputStream) {
			node = MAPPER.readTree((InputStream) source);
		}
		Object value = node == null || node.isMissingNode() ? null : toValue(node);
		if (!type.isInstance(value)) {
			throw new IOException("The text is not JSON of type " + type.getSimpleName());
		}
		return type.cast(value);
	}

	private static Object toValue(JsonNode node) {
		if (node.isObject()) {
			JSONObject obj = new JSONObject();
			for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
				Map.Entry<String, JsonNode> field = it.next();
				obj.put(field.getKey(), toValue(field.getValue()));
			}
			return obj;
		}
		if (node.isArray()) {
			JSONArray arr = new JSONArray();
			for (JsonNode item : node) {
				arr.add(toValue(item));
			}
			return arr;
		}
		if (node.isIntegralNumber()) {
			return Long.valueOf(node.asLong());
		}
		if (node.isNumber()) {
			return Double.valueOf(node.asDouble());
		}
		if (node.isBoolean()) {
			return Boolean.valueOf(node.asBoolean());
		}
		return node.isNull() ? null : node.asText();
	}

	static String serialize(Object value, boolean verbose) throws IOException {
		StringWriter writer = new StringWriter();
		write(value, writer, verbose);
		return writer.toString();
	}

	static void serialize(Object value, OutputStream out) throws IOException {
		write(value, new OutputStreamWriter(out, "UTF-8"), false);
	}

	private static void write(Object value, Writer writer, boolean verbose) throws IOException {
		JsonGenerator gen = MAPPER.getFactory().createGenerator(writer);
		if (verbose) {
			gen.useDefaultPrettyPrinter();
		}
		write(gen, value);
		gen.flush();
	}

	private static void write(JsonGenerator gen, Object value) throws IOException {
		if (value == null) {
			gen.writeNull();
		} else if (value instanceof Map) {
			gen.writeStartObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				gen.writeFieldName(String.valueOf(entry.getKey()));
				write(gen, entry.getValue());
			}
			gen.writeEndObject();
		} else if (value instanceof Collection) {
			gen.writeStartArray();
			for (Object item : (Collection<?>) value) {
				write(gen, item);
			}
			gen.writeEndArray();
		} else if (value.getClass().isArray()) {
			gen.writeStartArray();
			for (int i = 0; i < Array.getLength(value); i++) {
				write(gen, Array.get(value, i));
			}
			gen.writeEndArray();
		} else if (value instanceof Number) {
			gen.writeNumber(value.toString());
		} else if (value instanceof Boolean) {
			gen.writeBoolean(((Boolean) value).booleanValue());
		} else {
			gen.writeString(value.toString());
		}
	}
}
