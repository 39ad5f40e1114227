package com.ralsalor.integration.notification.gcm;

import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.notification.gcm.GCMErrorMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The GCM service's JSON answer to one send request: the success and failure counts and one
 * result per registration id, in the order of the request.
 */
public final class GCMMulticastResult {

	private final int success;
	private final int failure;
	private final List<GCMResult> results;

	private GCMMulticastResult(int success, int failure, List<GCMResult> results) {
		this.success = success;
		this.failure = failure;
		this.results = Collections.unmodifiableList(results);
	}

	/**
	 * An answer that is no JSON object, lacks the counts, or names an error code that
	 * GCMErrorMessage does not know, is an IOException.
	 */
	public static GCMMulticastResult parse(InputStream in) throws IOException {
		try {
			JSONObject json = JSONObject.parse(in);
			List<GCMResult> results = new ArrayList<GCMResult>();
			List<?> jsonResults = (List<?>) json.get("results");
			if (jsonResults != null) {
				for (Object each : jsonResults) {
					Map<?, ?> result = (Map<?, ?>) each;
					String error = (String) result.get("error");
					results.add(new GCMResult((String) result.get("message_id"), (String) result.get("registration_id"),
							error == null ? null : GCMErrorMessage.valueOf(error)));
				}
			}
			return new GCMMulticastResult(((Number) json.get("success")).intValue(), ((Number) json.get("failure")).intValue(), results);
		} catch (RuntimeException e) {
			throw new IOException("Unexpected GCM response: " + e.getMessage(), e);
		}
	}

	/**
	 * The number of messages that the answer accounts for, accepted or not.
	 */
	public int getTotal() {
		return success + failure;
	}

	public List<GCMResult> getResults() {
		return results;
	}
}
