/*
 * parse reads the whole response from the stream and keeps only the failure count and the per-id
 * results, which are handed out in an unmodifiable list.
 */
package com.ibm.pushworks.server.notification.gcm;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The JSON answer of GCM to one send: the failure count and one result per
 * registration id, in the order of the request.
 */
public final class GCMMulticastResult {

	private final int failure;
	private final List<GCMResult> results;

	private GCMMulticastResult(int failure, List<GCMResult> results) {
		this.failure = failure;
		this.results = results;
	}

	public static GCMMulticastResult parse(InputStream in) throws IOException {
		JSONObject json = JSONObject.parse(in);
		List<GCMResult> results = new ArrayList<GCMResult>();
		JSONArray resultsJson = (JSONArray) json.get("results");
		// A response without a results array gives an empty list; a result without registration_id
		// or error holds null there.
		if (resultsJson != null) {
			for (Object item : resultsJson) {
				JSONObject result = (JSONObject) item;
				// The casts expect the objects and strings GCM sends; any other type throws
				// ClassCastException.
				results.add(new GCMResult((String) result.get("registration_id"), (String) result.get("error")));
			}
		}
		return new GCMMulticastResult(number(json.get("failure")), Collections.unmodifiableList(results));
	}

	private static int number(Object value) {
		// A missing or non-numeric failure count reads as 0.
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public int getFailure() {
		return failure;
	}

	public List<GCMResult> getResults() {
		return results;
	}
}
