/*
 * Stand-in for the JSON4J library: a JSON array, kept as a list.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Parses and serializes through JSON; toString falls back to the list's form on failure.
 */
@SuppressWarnings({ "rawtypes", "serial" })
public class JSONArray extends ArrayList implements JSONArtifact {

	public JSONArray() {
	}

	public JSONArray(int initialCapacity) {
		super(initialCapacity);
	}

	public static JSONArray parse(String str) throws IOException {
		return JSON.read(str, JSONArray.class);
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
