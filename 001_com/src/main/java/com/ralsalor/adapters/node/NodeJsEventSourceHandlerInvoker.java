/*
 * Calls a node event handler by posting to "/callEventHandler/<eventSourceName>/<handlerName>".
 */
package com.ralsalor.adapters.node;

import com.ralsalor.integration.model.Adapter;

public class NodeJsEventSourceHandlerInvoker extends NodeJJsInvoker {
	
	public NodeJsEventSourceHandlerInvoker(Adapter adapter, String eventSourceName, String handlerName) {
		super(adapter, "callEventHandler", eventSourceName, handlerName);
	}

}
