/*
 * Converts between the Gson, IBM JSON4J and Apache Wink JSON types by serializing to text and
 * parsing again, and pulls entities out of reply objects. The request handlers in this package use
 * JSONObjectToGSONObject on their input and GSONtoJSON on their output.
 */
package com.ralsalor.adapters.nwgateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.server.integration.api.InvocationResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class JSONUtils {

	/**
	 * Walks the dot-separated path one member at a time, so for {"d":{"results":[...]}} and the
	 * path d.results it reaches the array. The element reached at the end must be an array whose
	 * items are all objects, or Gson throws.
	 */
	public static List<JsonObject> extractEntities(JsonObject input, String path) {
		JsonElement result = input;
		StringTokenizer toki = new StringTokenizer(path, ".");
		String tmp;
		while (toki.hasMoreElements()) {
			tmp = toki.nextToken();
			// A missing segment is skipped and the walk stays on the current element. Each element
			// passed through must be an object, or getAsJsonObject throws.
			if (result.getAsJsonObject().has(tmp))
				result = result.getAsJsonObject().get(tmp);
		}
		JsonArray elements = result.getAsJsonArray();
		ArrayList<JsonObject> results = new ArrayList<JsonObject>();
		for (int i = 0; i < elements.size(); i++) {
			results.add(elements.get(i).getAsJsonObject());
		}
		return results;
	}

	public static JsonObject extractEntityFromInvocationResult(JsonObject result) {

		// When d is present it must be an object and is returned; otherwise the input itself is
		// returned.
		if (result.get("d") != null) {
			return result.get("d").getAsJsonObject();
		} else {
			return result;
		}

	}

	public static JsonObject JSONObjectToGSONObject(JSONObject input) {

		JsonParser parser = new JsonParser();
		String IBMJSONasString = null;
		try {
			// If serialize throws, the stack trace is printed and parsing goes on with a null
			// string.
			IBMJSONasString = input.serialize();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return parser.parse(IBMJSONasString).getAsJsonObject();
	}

	public static com.ibm.json.java.JSONObject winkJSONtoIBMJSON(org.apache.wink.json4j.JSONObject winkJSON) {
		try {
			return com.ibm.json.java.JSONObject.parse(winkJSON.toString());
		} catch (IOException e) {
			// The IOException is rethrown wrapped in an Error, as in the array variant below.
			throw new Error(e);
		}
	}

	public static com.ibm.json.java.JSONArray winkJSONArrayToIBMJSONArray(org.apache.wink.json4j.JSONArray winkJSONArr) {
		try {
			return com.ibm.json.java.JSONArray.parse(winkJSONArr.toString());
		} catch (IOException e) {
			throw new Error(e);
		}
	}

	public static JSONObject GSONtoJSON(JsonObject input) {
		try {
			return com.ibm.json.java.JSONObject.parse(input.toString());
		} catch (IOException e) {
			// A parse failure is printed and null is returned, so callers get null instead of an
			// exception.
			System.err.println(e);
			return null;
		}
	}

	public static InvocationResult GsonToInvocationResult(JsonObject input, String name) {
		InvocationResult result = new InvocationResult();
		// Stores the JSON text, not an object, under the given key.
		result.putData(name, input.toString());
		return result;
	}

}
