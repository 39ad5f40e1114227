/*
 * Procedure invoker that runs one named JavaScript function of a fixed adapter through the adapter
 * manager's JavaScript manager, and wraps the returned script object in an InvocationResult. The
 * adapter and function name are set at construction.
 */
package com.ralsalor.integration.js;

import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.integration.model.Adapter;
import com.ralsalor.integration.model.ProcedureInvoker;
import com.ralsalor.integration.services.api.AdapterManager;
import com.ralsalor.server.integration.api.InvocationResult;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;

public class JavaScriptInternalProcedureInvoker extends ProcedureInvoker {

	private final Adapter adapter;
	private final String functionName;

	public JavaScriptInternalProcedureInvoker(Adapter adapter, String functionName) {
		super();
		this.adapter = adapter;
		this.functionName = functionName;
	}
	
	@Override
	public InvocationResult invoke(Scriptable parameters, Object connection) {
		try {
			Scriptable out = getAdapterManager().getJavaScriptManager().invokeInternalFunction(adapter, functionName, parameters);
			return new InvocationResult(out);
		} catch (Throwable e) {
			// Rhino wraps Java exceptions thrown from script in WrappedException. Unwrapping first
			// lets a RuntimeException from Java code reach the caller as itself, while checked
			// exceptions and errors are rethrown as a RuntimeException naming the function.
			if (e instanceof WrappedException) {
				e = ((WrappedException) e).getWrappedException();
			}
			RuntimeException toThrow;
			if (e instanceof RuntimeException) {
				toThrow = (RuntimeException) e;
			} else {
				toThrow = new RuntimeException("invocation of javascript function '" + functionName + "' has failed: " + e.getMessage(), e);
			}
			throw toThrow;
		}
	}

	public String getFunctionName() {
		return functionName;
	}

	public AdapterManager getAdapterManager() {
		return (AdapterManager) RssBrokerUtils.getBeanFactory().getBean("adapterManager");
	}
	

}
