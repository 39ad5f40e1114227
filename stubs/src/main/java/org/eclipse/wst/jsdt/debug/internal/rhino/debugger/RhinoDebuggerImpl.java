/*
 * Stand-in for the Rhino remote debugger of the JavaScript development tools (not served by a registry): it
 * accepts the debugger's configuration, start and stop, and lets the contexts that Rhino creates run without
 * a debugger attached.
 */
package org.eclipse.wst.jsdt.debug.internal.rhino.debugger;

import org.mozilla.javascript.Context;

public class RhinoDebuggerImpl {

	private final String configString;
	private volatile boolean started;

	public RhinoDebuggerImpl(String configString) {
		this.configString = configString;
	}

	public void start() throws Exception {
		started = true;
	}

	public void stop() throws Exception {
		started = false;
	}

	public void contextCreated(Context context) {
	}

	public void contextReleased(Context context) {
	}

	@Override
	public String toString() {
		return "RhinoDebuggerImpl(" + configString + (started ? ", started)" : ")");
	}
}
