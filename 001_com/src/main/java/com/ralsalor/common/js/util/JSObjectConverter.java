package com.ralsalor.common.js.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.common.js.type.JSObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Converts between JSON (JSONObject, JSONArray and their values) and script objects. The script
 * objects made here take their prototypes from one shared, sealed set of standard objects, so
 * scripts can use the usual Object and Array methods on them.
 */
public class JSObjectConverter {

	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	private static Scriptable standardObjects;

	private static synchronized Scriptable getStandardObjects() {
		if (standardObjects == null) {
			Context cx = Context.enter();
			try {
				standardObjects = cx.initStandardObjects(null, true);
			} finally {
				Context.exit();
			}
		}
		return standardObjects;
	}

	/**
	 * A map becomes an object and a list or array becomes a script array, recursively. Any other
	 * value is returned as it is, so the result is a Scriptable only for those two.
	 */
	public static Scriptable jsonToScriptable(Object json) {
		return (Scriptable) toScriptValue(json);
	}

	@SuppressWarnings("rawtypes")
	private static Object toScriptValue(Object value) {
		Scriptable scope = getStandardObjects();
		if (value instanceof Map) {
			JSObject res = new JSObject();
			res.setPrototype(ScriptableObject.getObjectPrototype(scope));
			for (Object entry : ((Map) value).entrySet()) {
				Map.Entry e = (Map.Entry) entry;
				res.put(String.valueOf(e.getKey()), res, toScriptValue(e.getValue()));
			}
			return res;
		}
		if (value instanceof Collection || value instanceof Object[]) {
			Object[] items = value instanceof Collection ? ((Collection) value).toArray() : ((Object[]) value).clone();
			for (int i = 0; i < items.length; i++) {
				items[i] = toScriptValue(items[i]);
			}
			NativeArray res = new NativeArray(items);
			res.setPrototype(ScriptableObject.getArrayPrototype(scope));
			res.setParentScope(scope);
			return res;
		}
		return value;
	}

	/**
	 * A script array becomes a JSONArray and any other script object a JSONObject; functions and
	 * undefined members are left out. Wrapped Java objects are unwrapped, script strings become
	 * String, and whole numbers become Long.
	 */
	public static Object scriptableToJSON(Scriptable scriptable) {
		return toJSONValue(scriptable);
	}

	@SuppressWarnings("unchecked")
	private static Object toJSONValue(Object value) {
		if (value instanceof Wrapper) {
			value = ((Wrapper) value).unwrap();
		}
		if (value == null || value == Undefined.instance || value == Scriptable.NOT_FOUND) {
			return null;
		}
		if (value instanceof CharSequence) {
			return value.toString();
		}
		if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			return (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) ? (Object) Long.valueOf((long) d) : (Object) Double.valueOf(d);
		}
		if (value instanceof NativeArray) {
			NativeArray array = (NativeArray) value;
			JSONArray res = new JSONArray();
			for (int i = 0; i < array.getLength(); i++) {
				res.add(toJSONValue(array.get(i, array)));
			}
			return res;
		}
		if (value instanceof Scriptable) {
			Scriptable obj = (Scriptable) value;
			if ("Date".equals(obj.getClassName())) {
				return getFormattedDate(new Date((long) Context.toNumber(obj)));
			}
			JSONObject res = new JSONObject();
			for (Object id : obj.getIds()) {
				Object member = id instanceof Integer ? obj.get((Integer) id, obj) : obj.get(id.toString(), obj);
				if (!(member instanceof Function) && member != Undefined.instance) {
					res.put(id.toString(), toJSONValue(member));
				}
			}
			return res;
		}
		if (value instanceof Map || value instanceof Collection) {
			return toJSONValue(jsonToScriptable(value));
		}
		return value;
	}

	/**
	 * The JSON text of a script object, or of any other value as a JSON value.
	 */
	public static String toFormattedJSONString(Scriptable scriptable) {
		Object json = toJSONValue(scriptable);
		try {
			if (json instanceof JSONObject) {
				return ((JSONObject) json).serialize();
			}
			if (json instanceof JSONArray) {
				return ((JSONArray) json).serialize();
			}
			JSONArray holder = new JSONArray();
			holder.add(json);
			String text = holder.serialize();
			return text.substring(1, text.length() - 1);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Script objects are written as JSON; anything else as its text.
	 */
	public static String toFormattedString(Object value) {
		if (value instanceof Scriptable && !(value instanceof Wrapper)) {
			return toFormattedJSONString((Scriptable) value);
		}
		Object plain = toJSONValue(value);
		return String.valueOf(plain);
	}

	/**
	 * The date in UTC, as in 2015-03-01T10:20:30.000Z.
	 */
	public static String getFormattedDate(Date date) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}
}
