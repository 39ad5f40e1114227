/*
 * Calls a named service function from a script. The first argument's Function and Method members
 * are read, and the NWGatewayClientContext connection is marked as a function call targeting that
 * name. NWClient.invokeServiceFunction then runs with the optional Parameters, Keys and connect-as
 * identity. A debug or error reply is returned whole. Otherwise a d.results list comes back as
 * ResultSet, and any other reply is unwrapped from d.
 */
package com.ralsalor.adapters.nwgateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ibm.json.java.JSONObject;
import com.ralsalor.common.js.util.JSObjectConverter;
import com.ralsalor.common.js.util.JSUtils;
import com.ralsalor.integration.model.ProcedureInvoker;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.integration.api.InvocationResult;

import java.util.List;

import org.mozilla.javascript.Scriptable;

public class FunctionInvoker extends ProcedureInvoker {

	private static final long serialVersionUID = -2307483715636290298L;
	public static final String CONNECT_AS_IDENTITY = "identity";
			
	JsonArray filters;
	JsonObject params;
	JsonArray keys;
	
	UserIdentity	userIdentity	= null;


	@Override
	public InvocationResult invoke(Scriptable parameters, Object connection) {

		Scriptable param = (Scriptable) parameters.get(0, parameters);

		JsonObject request = JSONUtils
				.JSONObjectToGSONObject((JSONObject) JSObjectConverter
						.scriptableToJSON(param));

		// Function and Method are both required; if either is missing, getAsString throws a
		// NullPointerException.
		String functionName = request.get("Function").getAsString();
		String method = request.get("Method").getAsString();

		NWGatewayClientContext context = (NWGatewayClientContext) connection;

		// The cast does not copy, so these setters change the connection object the caller passed
		// in.
		context.setFunctionCall(true);

		context.setTargetCollection(functionName);

		userIdentity = getConnectAsIdentity(param);

		// Filters, Parameters and Keys keep the values set by an earlier call on the same instance
		// when a later request omits them.
		if(request.has("Filters")){
			filters = request.getAsJsonArray("Filters");
		}

		if(request.has("Parameters")){
			// Parameters must be an object when present, or getAsJsonObject throws
			// IllegalStateException.
			params = request.get("Parameters").getAsJsonObject();
		}
		
		if(request.has("Keys")){
			keys = request.getAsJsonArray("Keys");
		}

		NWClient client = new NWClient();

		JsonObject invocationResult = client.invokeServiceFunction(context, userIdentity, params, keys, method);

		if ((params != null && params.has("Debug") && params.get("Debug")
				.getAsBoolean()) || invocationResult.has("error")) {

			return new InvocationResult(JSObjectConverter.jsonToScriptable(JSONUtils
					.GSONtoJSON(invocationResult)));

		}

		JsonObject result = new JsonObject();

		// A d member must be an object here, or getAsJsonObject throws. Example:
		// {"d":{"results":[{"x":1}]}} gives {"ResultSet":[{"x":1}]}, while {"d":{"x":1}} gives
		// {"x":1}.
		if (invocationResult.get("d") != null
				&& invocationResult.get("d").getAsJsonObject().has("results")) {

			List<JsonObject> resultAsList = JSONUtils
					.extractEntities(invocationResult, "d.results");

			JsonArray array = new JsonArray();

			for (JsonObject element : resultAsList) {
				array.add(element);
			}

			result.add("ResultSet", array);

		} else {

			result = JSONUtils
					.extractEntityFromInvocationResult(invocationResult);

		}

		return new InvocationResult(JSObjectConverter.jsonToScriptable(JSONUtils.GSONtoJSON(result)));
	}

	protected UserIdentity getConnectAsIdentity(Scriptable src) {
		Scriptable jsIdentity = (Scriptable) getValue(src, CONNECT_AS_IDENTITY, false);
		return (jsIdentity == null ? null : new UserIdentity("connect-as",
				jsIdentity));
	}

	protected Object getValue(Scriptable src, String name, boolean isMandatory) {
		return JSUtils.getValue(src, name, isMandatory);
	}

}
