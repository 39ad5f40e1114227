/*
 * Wraps a call to the node side as one HTTP POST description and passes it to the HTTP adapter's
 * invokeProcedure. The body is the parameters as JSON text, and the path is the operation followed
 * by the fixed path segments that subclasses supply.
 */
package com.ralsalor.adapters.node;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.adapters.http.HTTP;
import com.ralsalor.common.js.util.JSObjectConverter;
import com.ralsalor.integration.model.Adapter;
import com.ralsalor.integration.services.impl.DataAccessServiceImpl;
import com.ralsalor.server.integration.api.InvocationResult;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;

public class NodeJJsInvoker extends HTTP {
	
	protected final Adapter adapter;
	private final String[] path;
	private final String operation;

	public NodeJJsInvoker(Adapter adapter, String operation, String... path) {
		this.adapter = adapter;
		this.operation = operation;
		this.path = path;
	}
	
	@Override
	public InvocationResult invokeProcedure(final Scriptable parameters, final Object connection) {
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("headers", buildHeaders());
		jsonParams.put("method", "POST");
		
		JSONObject body = new JSONObject();
		body.put("contentType", "application/json");
		
		JSONArray contentArray;
		// Null parameters become an empty array, so the content sent is "[]".
		if (parameters != null) {
			contentArray = (JSONArray)JSObjectConverter.scriptableToJSON(parameters);
		} else {
			contentArray = new JSONArray();
		}
		
		try {
			// The content is stored as serialized JSON text, and the IOException that serialize
			// may throw is rethrown unchecked.
			body.put("content", contentArray.serialize());
		} catch (IOException e1) {
			throw new RuntimeException(e1);
		}
		jsonParams.put("body", body);
		
		// For example, operation "callProcedure" with path {"getUser"} gives
		// "/callProcedure/getUser".
		jsonParams.put("path", "/" + operation + "/" + StringUtils.join(path, "/"));
		jsonParams.put("returnedContentType", "application/json");
		// The superclass receives a one-element array holding the converted request object.
		Scriptable[] arrParams = new Scriptable[1];
		arrParams[0] = JSObjectConverter.jsonToScriptable(jsonParams);
		return super.invokeProcedure(new NativeArray(arrParams), connection);
	}

	private JSONObject buildHeaders() {
		JSONObject headers = new JSONObject();
		// The header carries the current request id from DataAccessServiceImpl as decimal text.
		headers.put("request-id", Long.toString(DataAccessServiceImpl.getCurrentRequestId()));
		return headers;
	}

}
