/*
 * Handles a create request from a script. The first script argument is converted to a Gson object,
 * and its CollectionName and Content are read. The Content is packed with a matching Content-Type
 * into params, and NWClient.createBO is called on the connection cast to NWGatewayClientContext,
 * with an optional connect-as identity. The client's JSON reply is turned back into a script
 * object. A request without Content makes no client call and yields a result holding only a
 * Message entry.
 */
package com.ralsalor.adapters.nwgateway;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ibm.json.java.JSONObject;
import com.ralsalor.common.js.util.JSObjectConverter;
import com.ralsalor.common.js.util.JSUtils;
import com.ralsalor.integration.model.ProcedureInvoker;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.integration.api.InvocationResult;

import org.mozilla.javascript.Scriptable;

public class BOCreator extends ProcedureInvoker {

	private static final long serialVersionUID = -2380058314044869228L;

	private String tarCollName;
	private JsonObject content;
	private UserIdentity userIdentity;
	private JsonObject params;

	public static final String CONNECT_AS_IDENTITY = "identity";

	@Override
	public InvocationResult invoke(Scriptable parameters, Object connection) {

		Scriptable param = (Scriptable) parameters.get(0, parameters);

		// Goes from the script object to IBM JSON and then, through its serialized text, to a Gson
		// object, so the Gson accessors below can be used.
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

		// CollectionName is required: when it is absent, get returns null and getAsString throws a
		// NullPointerException.
		String collectionName = request.get("CollectionName").getAsString();

		tarCollName = collectionName;

		if (request.has("Content")) {

			// params lives on the instance and is created only once, so a second invoke on the
			// same object overwrites Content and Content-Type in the object left by the first
			// call.
			if (null == params) {
				params = new JsonObject();
			}

			JsonElement bodyContent = request.get("Content");

			if (bodyContent.isJsonObject()) {
				params.add("Content", bodyContent.getAsJsonObject());
				params.addProperty("Content-Type", "application/json");
			} else {
				// A primitive is sent as its string form, and any other non-object value, such as
				// an array, is sent as its JSON text. Either way the body is labelled as Atom XML.
				params.addProperty("Content", bodyContent.isJsonPrimitive() ? bodyContent.getAsString()
						: bodyContent.toString());
				params.addProperty("Content-Type", "application/atom+xml");
			}

			NWGatewayClientContext context = (NWGatewayClientContext) connection;
			userIdentity = getConnectAsIdentity(param);

			NWClient client = new NWClient();

			JsonObject result = client.createBO(context, tarCollName, userIdentity, params);

			return new InvocationResult(JSObjectConverter.jsonToScriptable(JSONUtils.GSONtoJSON(result)));

		} else {

			InvocationResult errorResult = new InvocationResult();

			errorResult.putData("Message", "Content is missing!");

			return errorResult;

		}

	}

	/**
	 * Reads the optional identity member without requiring it. A missing member gives null;
	 * otherwise the script object is wrapped as a connect-as identity.
	 */
	protected UserIdentity getConnectAsIdentity(Scriptable src) {
		Scriptable jsIdentity = (Scriptable) getValue(src, CONNECT_AS_IDENTITY, false);
		return (jsIdentity == null ? null : new UserIdentity("connect-as",
				jsIdentity));
	}

	protected Object getValue(Scriptable src, String name, boolean isMandatory) {
		return JSUtils.getValue(src, name, isMandatory);
	}

}
