package com.ralsalor.common.js.util;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * Reads properties of script objects from Java.
 */
public class JSUtils {

	public static Object getValue(Scriptable src, String name, boolean isMandatory) {
		return getValue(src, name, false, isMandatory);
	}

	/**
	 * Strings come back as String. A property that is null or undefined counts as absent; only a
	 * property that is not found at all is looked up further along the prototype chain, when
	 * asked to. An absent mandatory property throws.
	 */
	public static Object getValue(Scriptable src, String name, boolean traversePrototypeChain, boolean isMandatory) {
		Object res = Scriptable.NOT_FOUND;
		for (Scriptable start = src; start != null && res == Scriptable.NOT_FOUND; start = traversePrototypeChain ? start.getPrototype() : null) {
			res = start.get(name, start);
		}
		if (res instanceof CharSequence) {
			return res.toString();
		}
		if (res != null && res != Scriptable.NOT_FOUND && res != Undefined.instance) {
			return res;
		}
		if (isMandatory) {
			throw new RuntimeException("Mandatory field '" + name + "' not found.\n" + JSObjectConverter.toFormattedJSONString(src));
		}
		return null;
	}
}
