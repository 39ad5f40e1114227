package com.ralsalor.adapters.rest.api.impl;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.adapters.rest.api.push.INotification;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 
 * JSON Proxy builder utility. Used to automatically build PushAPI's interfaces
 * 
 */
public class JSONProxyBuilderInvocationHandler implements InvocationHandler {
	/**
	 * Every proxy in a tree shares its child objects with this map, so writes through nested
	 * proxies land in the root object.
	 */
	private JSONObject jsonObject;

	/**
	 * Creates a new JSONProxyBuilderInvocationHandler. Used for framework
	 * purposes.
	 * 
	 * @param jsonObject
	 *            the JSON object being used as a backing structure.
	 */
	public JSONProxyBuilderInvocationHandler(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	/**
	 * Handles method calls of 'setX', 'getX', 'toString' or 'toJSON'.
	 */
	@Override
	public Object invoke(Object instance, Method method, Object[] args) throws Throwable {
		String methodName = method.getName();
		if (methodName.startsWith("set")) {
			methodName = getPropertyName(methodName);
			jsonObject.put(methodName, convertArgs(args));
		} else if (methodName.startsWith("get")) {
			methodName = getPropertyName(methodName);
			// A getter creates and stores an empty child on first read. Getters therefore suit
			// only object-valued properties; a value stored by a setter is a string or array and
			// fails this cast.
			JSONObject child = (JSONObject) jsonObject.get(methodName);
			if (child == null) {
				child = new JSONObject();
				jsonObject.put(methodName, child);
			}

			return buildJSONProxy(method.getReturnType(), child);
		} else if (methodName.equals("toString")) {
			return jsonObject.toString();
		} else if (methodName.equals("toJSON")) {
			return jsonObject;
		}
		// Any other method, including equals and hashCode, returns null.
		return null;
	}

	/**
	 * Strip the first three characters of the method (get or set) and convert
	 * the first character to lower case, unless the rest is all upper case.
	 */
	private String getPropertyName(String methodName) {
		// Examples: "setAlert" gives "alert", "setCycleImage5" gives "cycleImage5", and "getAPNS"
		// stays "APNS" because the rest is all upper case.
		methodName = methodName.substring(3);
		if (methodName.equals(methodName.toUpperCase()))
			return methodName;
		String firstChar = methodName.charAt(0) + "";

		methodName = firstChar.toLowerCase() + methodName.substring(1);
		return methodName;
	}

	/**
	 * Casts or converts the argument.
	 */
	private Object convertArgs(Object[] args) {
		// Only the first argument is used. Scalars are stored as their toString, so setBadge(11)
		// stores "11".
		if (args[0] == null)
			return null;
		if (args[0] instanceof Object[]) {
			return convertToJSONArray((Object[]) args[0]);
		} else if (args[0] instanceof JSONObject) {
			return args[0];
		} else {
			return args[0].toString();
		}
	}

	private Object convertToJSONArray(Object[] objects) {
		JSONArray arr = new JSONArray();
		for (Object obj : objects) {
			// Array elements are stored as strings and must be non-null.
			arr.add(obj.toString());
		}
		return arr;

	}

	/**
	 * The proxy is defined in the interface's own class loader.
	 */
	public static Object buildJSONProxy(Class<?> interfaceClass, JSONObject jsonObject) {
		return Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class[] { interfaceClass },
				new JSONProxyBuilderInvocationHandler(jsonObject));
	}

	public static void main(String[] args) {
		INotification note = (INotification) JSONProxyBuilderInvocationHandler.buildJSONProxy(INotification.class, new JSONObject());
		note.getMessage().setAlert("Hi");
		note.getSettings().getAPNS().setBadge(11);
		note.getSettings().getAPNS().setPayload(new JSONObject());
		note.getSettings().getMPNS().getTile().setCycleImage5("http://ddddd");
		note.getTarget().setDeviceIds("dd", "ff", "gg");

		System.out.println(note.toJSON());

	}
}
