package com.ralsalor.common.js.type;

import org.mozilla.javascript.ScriptableObject;

/**
 * A plain script object built on the Java side, such as the objects that JSON, XML and procedure
 * results are turned into. Its Rhino class name is given at construction.
 */
public class JSObject extends ScriptableObject {

	private static final long serialVersionUID = 1L;

	private final String className;

	public JSObject() {
		this("Object");
	}

	public JSObject(String className) {
		this.className = className;
	}

	@Override
	public String getClassName() {
		return className;
	}
}
