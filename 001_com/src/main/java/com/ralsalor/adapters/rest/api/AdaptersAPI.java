/*
 * Contract for calling adapters over HTTP: build a request for a JavaScript adapter procedure,
 * execute it, and read the response as JSON.
 */
package com.ralsalor.adapters.rest.api;

import com.ibm.json.java.JSONObject;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public interface AdaptersAPI {

	HttpResponse executeAdapterRequest(HttpUriRequest request) throws IOException, MFPServerOAuthException;
	JSONObject getResponseAsJSON(HttpResponse response) throws IOException;
	HttpUriRequest createJavascriptAdapterRequest(String adapterName, String procedureName, Object... params);
}
