/*
 * Handles an update request from a script. The first argument is converted to Gson, and
 * CollectionName, Keys and the optional connect-as identity are read. Content is then packed with
 * a matching Content-Type into params, and NWClient.updateBO is called on the connection cast to
 * NWGatewayClientContext. The client's JSON reply is returned as a script object. Without Content,
 * no client call is made and the result holds only a Message entry.
 */
package com.ralsalor.adapters.nwgateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ibm.json.java.JSONObject;
import com.ralsalor.common.js.util.JSObjectConverter;
import com.ralsalor.common.js.util.JSUtils;
import com.ralsalor.integration.model.ProcedureInvoker;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.integration.api.InvocationResult;

import org.mozilla.javascript.Scriptable;

public class BOUpdater extends ProcedureInvoker {

	private static final long serialVersionUID = 8635199650641123712L;
	private JsonObject params;
	private JsonArray keys;
	String tarCollName;
	private JsonObject content;
	private UserIdentity userIdentity;

	public static final String CONNECT_AS_IDENTITY = "identity";

	@Override
	public InvocationResult invoke(Scriptable parameters, Object connection) {

		Scriptable param = (Scriptable) parameters.get(0, parameters);

		JsonObject request = JSONUtils.JSONObjectToGSONObject((JSONObject) JSObjectConverter
				.scriptableToJSON(param));

		String user = "";
		if (request.get("User") != null) {
			user = request.get("User").getAsString();
		}

		String password = "";
		if (request.get("Password") != null) {
			password = request.get("Password").getAsString();
		}

		// CollectionName is required; a missing member makes getAsString throw a
		// NullPointerException.
		String collectionName = request.get("CollectionName").getAsString();

		NWGatewayClientContext context = (NWGatewayClientContext) connection;

		tarCollName = collectionName;

		userIdentity = getConnectAsIdentity(param);

		// Keys is read before Content is checked and is null when absent. It is passed to updateBO
		// as it is.
		keys = request.getAsJsonArray("Keys");

		if (request.has("Content")) {

			// params stays on the instance across calls, so reusing an instance overwrites Content
			// and Content-Type in the same object.
			if (null == params) {
				params = new JsonObject();
			}

			JsonElement bodyContent = request.get("Content");
			if (bodyContent.isJsonObject()) {
				params.add("Content", bodyContent.getAsJsonObject());
				params.addProperty("Content-Type", "application/json");
			} else {
				// Non-object content goes through getAsString, so a string or number becomes text.
				// Gson rejects a JSON null, and any array that does not hold exactly one element.
				params.addProperty("Content", bodyContent.getAsString());
				params.addProperty("Content-Type", "application/atom+xml");
			}

			NWClient client = new NWClient();

			JsonObject result = client.updateBO(context, tarCollName, userIdentity, params, keys);

			return new InvocationResult(JSObjectConverter.jsonToScriptable(JSONUtils.GSONtoJSON(result)));

		} else {

			InvocationResult errorResult = new InvocationResult();

			errorResult.putData("Message", "Content is missing!");

			return errorResult;

		}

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
