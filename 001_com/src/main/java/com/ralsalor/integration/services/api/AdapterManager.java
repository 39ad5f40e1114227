/*
 * Contract for the registry of deployed adapters. It deploys an adapter together with a custom
 * extractor, deletes or looks up adapters by name, resolves procedures and event sources by
 * qualified name, and gives the extractor for an adapter. It also invokes a named JavaScript
 * function on an adapter with Rhino Scriptable arguments and exposes the JavaScript and
 * event-handler managers.
 */
package com.ralsalor.integration.services.api;

import com.ralsalor.integration.events.EventHandlerManager;
import com.ralsalor.integration.js.JavaScriptManager;
import com.ralsalor.integration.mapping.Extractor;
import com.ralsalor.integration.model.Adapter;
import com.ralsalor.integration.model.Procedure;
import com.ralsalor.integration.notification.EventSource;
import com.ralsalor.server.integration.api.EventSourceQName;
import com.ralsalor.server.integration.api.ProcedureQName;

import java.util.List;

import org.mozilla.javascript.Scriptable;

public interface AdapterManager {

	static public final String BEAN_ID = "adapterManager";

	void deployAdapter(Adapter adapter, Extractor customExtractor);
	void deleteAdapter(String adapterName);
	Adapter getAdapter(String adapterName);
	List<Adapter> getAllAdapters();
	
	Procedure getProcedure(ProcedureQName procedureQName);
	EventSource getEventSource(EventSourceQName eventSourceQName);
	Extractor getExtractor(Adapter adapter); //returns Extractor to apply when executing connectors for this adapter
	
	Scriptable invokeFunction(Adapter adapter, String functionName, Scriptable args);
	
	JavaScriptManager getJavaScriptManager();
	EventHandlerManager getEventHandlerManager();
	
}
