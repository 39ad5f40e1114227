/*
 * Handles a delete request from a script. The first argument is converted to a Gson object and its
 * CollectionName and Keys are read. NWClient.deleteBO is then called with the connection cast to
 * NWGatewayClientContext, an optional connect-as identity and an empty params object. Whatever
 * JSON the client returns is converted back to a script object and returned.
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

import org.mozilla.javascript.Scriptable;

public class BODestructor extends ProcedureInvoker {

	private static final long serialVersionUID = -7618241510764391763L;
	private String tarCollName;
	private JsonArray keys;
	private JsonObject params;
	private UserIdentity userIdentity;

	public static final String CONNECT_AS_IDENTITY = "identity";

	@Override
	public InvocationResult invoke(Scriptable parameters, Object connection) {

		Scriptable param = (Scriptable) parameters.get(0, parameters);

		JsonObject request = JSONUtils.JSONObjectToGSONObject((JSONObject) JSObjectConverter
				.scriptableToJSON(param));

		// CollectionName is required; a missing member makes getAsString throw a
		// NullPointerException.
		String collectionName = request.get("CollectionName").getAsString();

		tarCollName = collectionName;

		NWGatewayClientContext context = (NWGatewayClientContext) connection;

		userIdentity = getConnectAsIdentity(param);

		// A fresh empty params object is made on every call, so nothing carries over from an
		// earlier delete on this instance.
		params = new JsonObject();

		// Gson returns null when Keys is absent and throws ClassCastException when it is not an
		// array. A null is handed on to deleteBO unchanged.
		keys = request.getAsJsonArray("Keys");

		NWClient client = new NWClient();

		JsonObject result = client.deleteBO(context, tarCollName, userIdentity, params, keys);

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
