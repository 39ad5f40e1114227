package com.ralsalor.server.integration.api;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.common.js.util.JSObjectConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Scriptable;

/**
 * The outcome of a procedure call: the data the procedure returned, whether it succeeded, its
 * error and info messages, the exception that failed it, and, for test calls, the raw backend
 * data. Its JSON form holds the data fields with "isSuccessful", and "errors" and "info" when
 * there are any.
 */
public class InvocationResult {

	public static final String IS_SUCCESSFUL = "isSuccessful";
	public static final String ERRORS = "errors";
	public static final String INFO = "info";

	private final Scriptable data;
	private boolean success = true;
	private final List<String> errorMessages = new ArrayList<String>();
	private final List<String> infoMessages = new ArrayList<String>();
	private Throwable failure;
	private InvocationDebugInfo debugInfo;

	public InvocationResult() {
		this(null);
	}

	/**
	 * A result whose data says isSuccessful false, as a script may return, is a failed one.
	 */
	public InvocationResult(Scriptable data) {
		this.data = data != null ? data : JSObjectConverter.jsonToScriptable(new JSONObject());
		if (Boolean.FALSE.equals(this.data.get(IS_SUCCESSFUL, this.data))) {
			success = false;
		}
	}

	public static InvocationResult createFromException(Throwable e) {
		InvocationResult result = new InvocationResult();
		result.updateFromException(e);
		return result;
	}

	/**
	 * Marks the result failed by the exception and adds its message as an error.
	 */
	public void updateFromException(Throwable e) {
		failure = e;
		addErrorMessage(e.getMessage() != null ? e.getMessage() : e.toString());
	}

	/**
	 * A map or a collection is stored as a script object or array.
	 */
	public void putData(String name, Object value) {
		if (value instanceof Map || value instanceof Collection) {
			value = JSObjectConverter.jsonToScriptable(value);
		}
		data.put(name, data, value);
	}

	public void addErrorMessage(String message) {
		errorMessages.add(message);
		success = false;
	}

	public void addInfoMessage(String message) {
		infoMessages.add(message);
	}

	public List<String> getErrorMessages() {
		return errorMessages;
	}

	public List<String> getInfoMessages() {
		return infoMessages;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public Throwable getFailure() {
		return failure;
	}

	public InvocationDebugInfo getDebugInfo() {
		return debugInfo;
	}

	public void setDebugInfo(InvocationDebugInfo debugInfo) {
		this.debugInfo = debugInfo;
	}

	/**
	 * The data with isSuccessful, errors and info set on it, as scripts receive it.
	 */
	public Scriptable toScriptable() {
		JSONObject json = new JSONObject();
		addStatus(json);
		Scriptable status = JSObjectConverter.jsonToScriptable(json);
		for (Object id : status.getIds()) {
			data.put((String) id, data, status.get((String) id, status));
		}
		return data;
	}

	/**
	 * A top-level array is kept under "array".
	 */
	@SuppressWarnings("unchecked")
	public JSONObject toJSON() {
		Object json = JSObjectConverter.scriptableToJSON(data);
		JSONObject res;
		if (json instanceof JSONObject) {
			res = (JSONObject) json;
		} else {
			res = new JSONObject();
			res.put("array", json);
		}
		addStatus(res);
		return res;
	}

	@SuppressWarnings("unchecked")
	private void addStatus(JSONObject res) {
		res.put(IS_SUCCESSFUL, Boolean.valueOf(success));
		addMessages(res, ERRORS, errorMessages);
		addMessages(res, INFO, infoMessages);
	}

	@SuppressWarnings("unchecked")
	private void addMessages(JSONObject res, String key, List<String> messages) {
		if (!messages.isEmpty()) {
			JSONArray array = res.get(key) instanceof JSONArray ? (JSONArray) res.get(key) : new JSONArray();
			for (String message : messages) {
				if (!array.contains(message)) {
					array.add(message);
				}
			}
			res.put(key, array);
		}
	}
}
