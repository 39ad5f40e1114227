/*
 * Keeps the in-memory registry of deployed adapters, keyed by name, together with one JavaScript
 * manager, extractor manager and event handler manager shared by every adapter. Deploying puts the
 * adapter in the map, tears down any adapter it replaced, registers its extractor and starts its
 * event sources; deleting removes it and runs the same teardown. Teardown stops event sources,
 * removes extractor and global event handlers, destroys sessions and the connection manager, then
 * disposes the JAX-RS sandbox, whose callback deletes the adapter folder. Procedure and event
 * source lookups throw when the adapter name is unknown.
 */
package com.ralsalor.integration.services.impl;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.integration.events.EventHandlerManager;
import com.ralsalor.integration.js.JavaScriptManager;
import com.ralsalor.integration.mapping.Extractor;
import com.ralsalor.integration.mapping.ExtractorMgr;
import com.ralsalor.integration.model.Adapter;
import com.ralsalor.integration.model.AdapterSessionContainer;
import com.ralsalor.integration.model.Procedure;
import com.ralsalor.integration.notification.EventSource;
import com.ralsalor.integration.services.api.AdapterManager;
import com.ralsalor.server.integration.api.EventSourceQName;
import com.ralsalor.server.integration.api.ProcedureQName;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.mozilla.javascript.Scriptable;

public class AdapterManagerImpl implements AdapterManager {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(AdapterManagerImpl.class, RalsalorLogger.MessagesBundles.CORE);
	/**
	 * The synchronized wrapper makes each get, put and remove atomic, so a redeploy's put returns
	 * exactly the adapter it displaced.
	 */
	private final Map<String, Adapter> adapters = Collections.synchronizedMap(new HashMap<String, Adapter>());
	private final JavaScriptManager javaScriptManager = new JavaScriptManager();
	private final ExtractorMgr extractorMgr = new ExtractorMgr();
	private final EventHandlerManager eventHandlerManager = new EventHandlerManager();
	
	@Override
	public Adapter getAdapter(String name) {
		return adapters.get(name);
	}

	@Override
	public List<Adapter> getAllAdapters() {
		// Copies the values into a new list, so changes to the returned list do not touch the
		// registry.
		return new ArrayList<Adapter>(adapters.values());
	}

	@Override
	public Procedure getProcedure(ProcedureQName procedureQName) {
		Adapter adapter = getAdapter(procedureQName.getAdapterName());
		if (adapter == null) {
			throw new RuntimeException("Adapter '" + procedureQName.getAdapterName() + "' does not exist");
		}
		// An unknown adapter throws, but an unknown procedure on a known adapter gives whatever
		// the procedure map returns for a missing key.
		return adapter.getProcedures().get(procedureQName.getProcedureName());
	}

	@Override
    public EventSource getEventSource(EventSourceQName eventSourceQName) {
        Adapter adapter = getAdapter(eventSourceQName.getAdapterName());
        if (adapter == null) {
            throw new RuntimeException("Adapter '" + eventSourceQName.getAdapterName() + "' does not exist");
        }
        return adapter.getEventSources().get(eventSourceQName.getEventSourceName());
    }
	
	@Override
	public void deployAdapter(final Adapter adapter, final Extractor extractor) {
		final String name = adapter.getName();
		logger.debug("deployAdapter", " adpaterName = " + name + " extractor = " +String.valueOf(extractor));
		// The new adapter is registered before the old one is torn down, so a lookup by name finds
		// one of the two throughout a redeploy.
		Adapter oldAdapter = adapters.put(name, adapter);
		if (oldAdapter != null) {
			logger.debug("deployAdapter", "old adapter '" + name + "' replaced by redeploy. closing old resources");
			closeAdapterResources(oldAdapter);
		}
		// The old adapter's extractor removal has already run, before the new extractor is added;
		// a null extractor adds none.
		if (extractor != null) {
			extractorMgr.addExtractor(adapter.getExtractorName(), extractor);
		}
        
        // Event sources are started last, after the adapter is visible in the map.
        startAdapterTasks(adapter);
	}
	
	@Override
	public void deleteAdapter(String name) {
		logger.debug("deleteAdapter", "deleting adapter: " + name);
		// remove returns null for an unknown name, so deleting an absent adapter does nothing.
		Adapter adapter = adapters.remove(name);
		if (adapter != null) {
            closeAdapterResources(adapter);
		}
	}

	@Override
	public Extractor getExtractor(Adapter adapter) {
		return extractorMgr.getExtractor(adapter.getExtractorName());
	}

	@Override
	public Scriptable invokeFunction(Adapter adapter, String functionName, Scriptable parameters) {
		return javaScriptManager.invokeFunction(adapter, functionName, parameters);
	}
	
    /**
     * Shared by redeploy and delete. Notifications are stopped first, and the folder is deleted
     * last, only from the sandbox's dispose callback.
     */
    private void closeAdapterResources(final Adapter adapter) {
        // stop event source notifications
        for (EventSource eventSource : adapter.getEventSources().values()) {
            logger.debug("closeAdapterResources", "stopping event source: " + eventSource.getName());
            eventSource.stopNotifications();
        }
        
        extractorMgr.removeExtractor(adapter);
        eventHandlerManager.removeGlobalEventHandlers(adapter);
        
        // destroy adapter's sessions
        AdapterSessionContainer.destroyAdapterSessions(adapter.getName());
        
        adapter.getConnectionManager().destroy();
        
        // delete adapter's resources after sandbox shutdown
        adapter.getJAXRSSandbox().dispose(new Runnable() {
            
            @Override
            public void run() {
                deleteAdapterResources(adapter);
            }
        });
    }
    
    private void startAdapterTasks(final Adapter adapter) {
        for (EventSource eventSource : adapter.getEventSources().values()) {
            logger.debug("startAdapterTasks", "starting event source: " + eventSource.getName());
            eventSource.startNotifications();
        }
    }
    
    
    /**
     * Catches Throwable, so a failed folder deletion is only logged as a warning and never reaches
     * the deploy or delete caller.
     */
    private void deleteAdapterResources(Adapter adapter) {
        String adapterFolder = adapter.getAdapterFolderPath();
        try {
            logger.debug("deleteAdapterResources", "deleting adapter resources from: " + adapterFolder);
            FileUtils.deleteDirectory(new File(adapterFolder));
        } catch (Throwable e) {
            logger.warn(e, "deleteAdapterResources", Messages.logger.deleteAdapterResourceFolderFailed, adapterFolder);
        }
    }

    @Override
	public JavaScriptManager getJavaScriptManager(){
		return javaScriptManager;
	}

	@Override
	public EventHandlerManager getEventHandlerManager() {
		return eventHandlerManager;
	}
}
