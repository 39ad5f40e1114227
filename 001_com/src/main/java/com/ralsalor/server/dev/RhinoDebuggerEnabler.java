package com.ralsalor.server.dev;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.integration.services.api.AdapterManager;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.wst.jsdt.debug.rhino.debugger.RhinoDebugger;

public class RhinoDebuggerEnabler {

	// Getting the RalsalorServerLogger to present application logger messages .
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(RhinoDebuggerEnabler.class,
			RalsalorLogger.MessagesBundles.CORE);

	// Singleton instance
	private static volatile RhinoDebuggerEnabler instance = null;

	// RhinoDebugger instance
	private RhinoDebugger debugger;

	// flag for enabling and disabling of Rhino debugger (based on a non-empty "ibm.ralsalor.rhino.debug" system
	// property)
	private static boolean isDebuggerEnabled;
	// system property controlling the connection string
	private static String debuggerConnection;
	static {
		debuggerConnection = System.getProperty("ibm.ralsalor.rhino.debug");
		isDebuggerEnabled = !StringUtils.isEmpty(debuggerConnection);
		if (!isDebuggerEnabled) {
			debuggerConnection = null;
		}
	}

	/**
	 * getInstance method for the singleton
	 * 
	 * @return RhinoDebuggerEnabler a singleton instance for this factory
	 */
	public static RhinoDebuggerEnabler getInstance() {
		if (!isRhinoDebuggerEnabled()) {
			return null;
		}
		if (instance == null) {
			synchronized (RhinoDebuggerEnabler.class) {
				if (instance == null) {
					instance = new RhinoDebuggerEnabler();
				}
			}
		}
		return instance;
	}

	/**
	 * private constructor
	 */
	private RhinoDebuggerEnabler() {
	}

	/**
	 * Start the adapter Rhino server Debugger
	 */
	public synchronized void startDebugger() {
		if (!isRhinoDebuggerEnabled() || debugger != null) {
			return;
		}

		try {
			AdapterManager manager = getAdapterManager();
			if (manager != null) {
				String deubgConnection = getDebuggerConnection();
				debugger = new RhinoDebugger(deubgConnection);
				debugger.start();
				manager.getJavaScriptManager().addContextFactoryListener(debugger);
				logger.debugWithI18N("startDebugger", Messages.logger.rhinoDebuggerStartedSuccessfully,
						debuggerConnection);
			} else {
				logger.warn("startDebugger", Messages.logger.rhinoDebuggerFailedToStartNoAdapterManager);
			}
		} catch (Throwable e) {
			logger.warn(e, "startDebugger", Messages.logger.rhinoDebuggerFailedToStart, e);
		}
	}

	/**
	 * Stop the adapter Rhino server Debugger
	 */
	public synchronized void stopDebugger() {
		if (debugger == null) {
			return;
		}

		try {
			debugger.stop();
			AdapterManager manager = getAdapterManager();
			if (manager != null) {
				manager.getJavaScriptManager().removeContextFactoryListener(debugger);
			}
		} catch (Exception e) {
			logger.warn(e, "stopDebugger", Messages.logger.rhinoDebuggerFailedToStop, e);
		} finally {
			debugger = null;
			logger.debugWithI18N("stopDebugger", Messages.logger.rhinoDebuggerStoppedSuccessfully);
		}
	}

	/**
	 * Tells if rhino debugger open for connection.
	 **/
	public static boolean isRhinoDebuggerEnabled() {
		return isDebuggerEnabled;
	}

	/**
	 * Retrieve the connection string for the debugger.
	 **/
	private static String getDebuggerConnection() {
		return debuggerConnection;
	}
	
	/**
	 * get the adapterManager instance from Spring
	 **/
	private static AdapterManager getAdapterManager() {
		return (AdapterManager)RssBrokerUtils.getBeanFactory().getBean("adapterManager");
	}
}
