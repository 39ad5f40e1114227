package org.eclipse.wst.jsdt.debug.rhino.debugger;

import org.eclipse.wst.jsdt.debug.internal.rhino.debugger.RhinoDebuggerImpl;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * This class is a deployment facade - no real implementation is done here, just redirects all
 * the calls to RhinoDebuggerImpl 
 */
public final class RhinoDebugger implements ContextFactory.Listener {
	
	private RhinoDebuggerImpl impl;
	
	/**
	 * The config string is passed unchanged to RhinoDebuggerImpl.
	 */
	public RhinoDebugger(String configString){
		impl = new RhinoDebuggerImpl(configString);
	}

	public void start() throws Exception {
		impl.start();
	}

	public void stop() throws Exception {
		impl.stop();
	}

	@Override
	public void contextCreated(Context context) {
		impl.contextCreated(context);
	}

	@Override
	public void contextReleased(Context context) {
		impl.contextReleased(context);
	}
}
