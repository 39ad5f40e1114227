/*
 * Handles a read request from a script. The first argument is converted to Gson, its query members
 * (Keys, Select, Expand, Property, Filter, Top, Skip, Custom) are copied into fields, and
 * NWClient.fetchBO is called with them. The reply is then shaped by checks run in a fixed order,
 * and the first that matches decides the result. A debug or error reply is returned whole, a d
 * object without results is returned unwrapped, and a d.results array is returned under the
 * collection name.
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

public class BOProvider extends ProcedureInvoker {

	private static final long serialVersionUID = 5775809624257982124L;
	public static final String CONNECT_AS_IDENTITY = "identity";

	boolean done = false;
	boolean canceled = false;
	boolean singleObject;

	String tarCollName;
	String property;
	String filter;
	String top;
	String skip;
	String custom;

	JsonObject params;
	JsonArray keys;
	JsonArray select;
	JsonArray expand;

	UserIdentity	userIdentity	= null;

	@Override
	public InvocationResult invoke(Scriptable parameters, Object connection) {

		Scriptable param = (Scriptable) parameters.get(0, parameters);

		JsonObject request = JSONUtils.JSONObjectToGSONObject((JSONObject) JSObjectConverter
				.scriptableToJSON(param));

		NWGatewayClientContext context = (NWGatewayClientContext) connection;
		userIdentity = getConnectAsIdentity(param);

		// params is recreated empty on each call and handed to fetchBO; the Debug check below
		// reads it after that call.
		params = new JsonObject();

		tarCollName = request.get("CollectionName").getAsString();

		// Each query field is set only when its member is present and is never cleared. On a
		// reused instance, a later request without, say, Filter still sends the Filter from an
		// earlier request.
		if (request.has("Keys")) {
			keys = request.getAsJsonArray("Keys");
		}

		if (request.has("Select")) {
			select = request.getAsJsonArray("Select");
		}

		if (request.has("Expand")) {
			expand = request.getAsJsonArray("Expand");
		}

		if (request.has("Property")) {
			property = request.get("Property").getAsString();
		}

		if (request.has("Filter")) {
			filter = request.get("Filter").getAsString();
		}

		// Top and Skip are kept as strings; Gson's getAsString also accepts numbers, so 10 and
		// "10" both become "10".
		if (request.has("Top")) {
			top = request.get("Top").getAsString();
		}

		if (request.has("Skip")) {
			skip = request.get("Skip").getAsString();
		}

		if (request.has("Custom")) {
			custom = request.get("Custom").getAsString();
		}

		NWClient client = new NWClient();

		JsonObject invocResult = client.fetchBO(context, tarCollName, userIdentity, params, keys,
				select, expand, property, filter, top, skip, custom);

		// A lookup by key returns the entity unwrapped from "d", unless the response carries an
		// error.
		if (keys != null && keys.size() > 0 && !invocResult.has("error")) {

			JsonObject entityAsJsonObject = JSONUtils.extractEntityFromInvocationResult(invocResult);

			return new InvocationResult(JSObjectConverter.jsonToScriptable(JSONUtils
					.GSONtoJSON(entityAsJsonObject)));
		}

		// Reached for a keyed lookup whose reply has an error, or for any request without keys.
		// The raw reply is returned whenever params holds Debug set to true or the reply has an
		// error member.
		if ((params.has("Debug") && params.get("Debug").getAsBoolean())
				|| invocResult.has("error")) {

			return new InvocationResult(JSObjectConverter.jsonToScriptable(JSONUtils
					.GSONtoJSON(invocResult)));
		}

		// Unwrapped ahead of the check so the branch without results can return it. When the reply
		// has no d member, this is the whole reply, and the check below then returns it.
		JsonObject entityAsJsonObject = JSONUtils.extractEntityFromInvocationResult(invocResult);

		// The nested "d" object is checked for a "results" member. When that member is absent,
		// the unwrapped "d" object is returned.
		if (!(invocResult.has("d") && invocResult.get("d").isJsonObject()
				&& invocResult.getAsJsonObject("d").has("results"))) {

			return new InvocationResult(JSObjectConverter.jsonToScriptable(JSONUtils
					.GSONtoJSON(entityAsJsonObject)));
		}

		// Example: with CollectionName Orders and a reply {"d":{"results":[{"ID":1},{"ID":2}]}},
		// the result is {"Orders":[{"ID":1},{"ID":2}]}.
		List<JsonObject> resultAsList = JSONUtils.extractEntities(invocResult, "d.results");

		JsonArray array = new JsonArray();

		for (JsonObject element : resultAsList) {
			array.add(element);
		}

		JsonObject result = new JsonObject();

		result.add(tarCollName, array);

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
