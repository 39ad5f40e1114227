/*
 * Stand-in for the JSON4J library: a JSON object, kept as a map.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Parses strings or streams through JSON; toString falls back to HashMap's form on failure.
 */
@SuppressWarnings({ "rawtypes", "serial" })
public class JSONObject extends HashMap implements JSONArtifact {

	public static JSONObject parse(String str) throws IOException {
		return JSON.read(str, JSONObject.class);
	}

	public static JSONObject parse(InputStream in) throws IOException {
		return JSON.read(in, JSONObject.class);
	}

	public String serialize() throws IOException {
		return JSON.serialize(this, false);
	}

	public String serialize(boolean verbose) throws IOException {
		return JSON.serialize(this, verbose);
	}

	public void serialize(OutputStream out) throws IOException {
		JSON.serialize(this, out);
	}

	@Override
	public String toString() {
		try {
			return serialize();
		} catch (IOException e) {
			return super.toString();
		}
	}
}
