/*
 * Empty Rhino ScriptableObject subclass that reports AdapterGlobalScope as its class name.
 */
package com.ralsalor.integration.js;

import org.mozilla.javascript.ScriptableObject;

public class AdapterScope extends ScriptableObject {

	private static final long serialVersionUID = -3180805883506376171L;

	public String getClassName() {
		return "AdapterGlobalScope";
	}
}
