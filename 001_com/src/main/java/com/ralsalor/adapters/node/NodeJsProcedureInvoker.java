/*
 * Calls a node procedure by posting to "/callProcedure/<functionName>".
 */
package com.ralsalor.adapters.node;

import com.ralsalor.integration.model.Adapter;

public class NodeJsProcedureInvoker extends NodeJJsInvoker {
	
	public NodeJsProcedureInvoker(Adapter adapter, String functionName) {
		super(adapter, "callProcedure", functionName);
	}
	
}
