package com.ralsalor.adapters.cachinglayer;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.js.util.JSObjectConverter;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.integration.model.Adapter;
import com.ralsalor.integration.model.ProcedureInvoker;
import com.ralsalor.server.integration.api.InvocationResult;

import org.mozilla.javascript.Scriptable;

public class CachingLayer extends ProcedureInvoker {

	private static final long serialVersionUID = 1L;
	
	private static final RalsalorServerLogger logger =
		      new RalsalorServerLogger(CachingLayer.class, RalsalorLogger.MessagesBundles.CORE);
	
	/**
	 * The form in which an adapter builds the invoker of each of its procedures; every procedure of a caching
	 * layer adapter sends its message as it is.
	 */
	public CachingLayer(Adapter adapter, String procedureName) {
		super();
	}

	@Override
	public InvocationResult invoke(Scriptable parameters, Object connection) {
		InvocationResult invocationResult = null;
		// The connection must be a CachingLayerJMSSession, otherwise the cast throws.
		CachingLayerJMSSession clSession = (CachingLayerJMSSession)connection;
		// Only the first parameter is sent, and it must be a script object. The reply is matched
		// by the returned selector. A null queue makes readMessage use the manager's reply queue.
		String messageSelector = clSession.sendMessage((Scriptable)parameters.get(0, parameters));
		JSONObject result = clSession.readMessage(null, messageSelector);
		invocationResult = new InvocationResult(
				JSObjectConverter.jsonToScriptable(result));
		return invocationResult;
	}
	
}
