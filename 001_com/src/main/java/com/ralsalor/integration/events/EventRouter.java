/*
 * A per-authentication-context plugin that sends analytics events to adapter JavaScript handlers.
 * While an adapter is being deployed, its handlers are stored globally in EventHandlerManager;
 * otherwise they go into the session's adapter state, and processEvent first copies the global
 * handlers into the session without overwriting. routeEvents queues events and starts an executor
 * only when none is current; that executor handles one event per pool task and resubmits itself
 * until the queue is empty, so queued events run in arrival order. handleEvent instead runs a
 * single event synchronously on the calling thread, and destroy discards queued events and stops
 * further processing.
 */
package com.ralsalor.integration.events;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.common.js.util.JSObjectConverter;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.core.auth.impl.AuthenticationContext;
import com.ralsalor.core.auth.impl.AuthenticationContextPlugin;
import com.ralsalor.core.auth.impl.AuthenticationServiceBean;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.integration.js.JavaScriptInternalProcedureInvoker;
import com.ralsalor.integration.js.JavaScriptManager;
import com.ralsalor.integration.model.Adapter;
import com.ralsalor.integration.model.AdapterSessionContainer;
import com.ralsalor.integration.services.api.AdapterManager;
import com.ralsalor.integration.services.impl.DataAccessServiceImpl;
import com.ralsalor.integration.services.model.AnalyticsContext;
import com.ralsalor.server.integration.api.InvocationResult;

import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Scriptable;

public class EventRouter implements AuthenticationContextPlugin {
	
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(EventRouter.class, RalsalorLogger.MessagesBundles.CORE);

	/**
	 * Procedure used for queued events; handleEvent uses the _SYNC variant instead.
	 */
	private static final String JS_PROCESS_EVENT = "__processEvent";
	private static final String JS_PROCESS_EVENT_SYNC = "__processEventSync";

	/**
	 * Result key that ends a synchronous dispatch at the first adapter whose result contains it.
	 */
	private static final String USSD_RESP_CONTENT = "content";
	
	/**
	 * Per-adapter session state that maps each source to its handler object; a null value stored
	 * for a source still counts as present.
	 */
	private static class EventHandlers {
		Map<AnalyticsContext.Source, Scriptable> handlers = new HashMap<AnalyticsContext.Source, Scriptable>();
	}
	
	private static final class EventExecutionData {
		final JSONArray eventParam;
		final AnalyticsContext analyticsContext;
		public EventExecutionData(JSONArray eventParam,
				AnalyticsContext analyticsContext) {
			super();
			this.eventParam = eventParam;
			this.analyticsContext = analyticsContext;
		}
		
	}
	
	/**
	 * Compound steps that involve routerExecutor also lock on this list.
	 */
	private List<EventExecutionData> eventQueue = Collections.synchronizedList(new ArrayList<EventExecutionData>());
		
	private AuthenticationContext authenticationContext;
	private AdapterSessionContainer sessionData;
	
	/**
	 * Volatile so that pool threads see destroy without taking a lock.
	 */
	private volatile boolean destroyCalled = false;
	
	/**
	 * Non-null while an executor is queued or running for this router; reads and writes happen
	 * under the eventQueue lock, except in processEvent.
	 */
	private EventHandlerManager.EventRouterExecutor routerExecutor = null;

	public static EventRouter getSessionInstance() {
    	AuthenticationServiceBean authService = (AuthenticationServiceBean)RssBrokerUtils.getBeanFactory().getBean("ralsalorAuthenticationService");
    	return authService.getContextPlugin(EventRouter.class);
	}
	
	@Override
	public void destroy() {
		destroyCalled = true;
		synchronized (eventQueue) {
			if (!eventQueue.isEmpty()) {
				logEventsDiscarded("destroy", eventQueue.toString());
				eventQueue.clear();
			}
		}
	}
	
	private void logEventsDiscarded(String sourceMethod, String eventsString) {
		// The warning carries only the context's hash code; the events themselves are logged at
		// debug level.
		logger.warn(sourceMethod, Messages.logger.eventsDiscarded, authenticationContext.hashCode());
		logger.debugWithI18N(sourceMethod, Messages.logger.logEvents, authenticationContext.hashCode(), eventsString);
	}

	@Override
	public void setAuthenticationContext(AuthenticationContext authenticationContext) {
		this.authenticationContext = authenticationContext;
		// Captures the calling thread's session so putEventHandlers can use it later from pool
		// threads.
		this.sessionData = AdapterSessionContainer.getSession();
	}

	public static Scriptable getEventHandlers(AnalyticsContext.Source source) {
		Adapter adapter = JavaScriptManager.getCurrentAdapter();	
		if (isCurrentAdapterBeingDeployed()) {
			return getEventHandlerManager().getGlobalAdapterHandlers(source).get(adapter);
		} else {
			// Passing null with overwrite false returns the stored value without changing an
			// existing entry, but stores null for a source that has no entry yet.
			return getSessionInstance().putEventHandlers(source, adapter, null, false);
		}
	}
	
	public static void setEventHandlers(AnalyticsContext.Source source, Scriptable eventHandlers) {
		Adapter adapter = JavaScriptManager.getCurrentAdapter();	
		if (isCurrentAdapterBeingDeployed()) {
			getEventHandlerManager().setGlobalEventHandlers(source, adapter, eventHandlers);
		} else {
			getSessionInstance().putEventHandlers(source, adapter, eventHandlers, true);
		}
	}
	
	private Scriptable putEventHandlers(AnalyticsContext.Source source, Adapter adapter, Scriptable eventHandlers, boolean overwrite) {
		return putEventHandlers(source, adapter.getName(), eventHandlers, overwrite);
	}

	/**
	 * Synchronized because request threads and pool threads both read and write this router's
	 * handler state.
	 */
	private synchronized Scriptable putEventHandlers(AnalyticsContext.Source source, String adapterName, Scriptable eventHandlers, boolean overwrite) {
		EventHandlers handlersWrapper = this.sessionData.getOrCreateAdapterState(adapterName, EventHandlers.class, new PrivilegedAction<EventHandlers>() {

			@Override
			public EventHandlers run() {
				return new EventHandlers();
			}
			
		});
		// With overwrite false, an existing entry is kept even if it holds null; for example,
		// after removeEventHandlers stores null, the global handlers that processEvent copies do
		// not replace it.
		if (overwrite || !handlersWrapper.handlers.containsKey(source)) {
			handlersWrapper.handlers.put(source, eventHandlers);
		} 
		return handlersWrapper.handlers.get(source);
	}

	public static void removeEventHandlers() {
		Adapter adapter = JavaScriptManager.getCurrentAdapter();	
		if (isCurrentAdapterBeingDeployed()) {
			getEventHandlerManager().removeGlobalEventHandlers(adapter);
		} else {
			for (AnalyticsContext.Source source : AnalyticsContext.Source.values()) {
				// Stores null for each source instead of removing the entries, so later copies
				// without overwrite do not bring the handlers back.
				getSessionInstance().putEventHandlers(source, adapter, null, true);
			}
		}
	}

	private static boolean isCurrentAdapterBeingDeployed() {
		return JavaScriptManager.getCurrentAdapter() != null && JavaScriptManager.isCurrentAdapterBeingDeployed();
	}
	
	public InvocationResult handleEvent(JSONObject eventToHandle, AnalyticsContext analyticsContext) {
		// A null event returns null without touching the thread context.
		if ( eventToHandle == null ) return null;
		
		// The event is wrapped in a one-element array, the same form routeEvents queues for the
		// procedures.
		JSONArray temp = new JSONArray();
		temp.add(eventToHandle);
		AnalyticsContext.Source source = analyticsContext.getSource();
		InvocationResult iResult = null;
		try {
			EventExecutionData eventData = new EventExecutionData(temp,analyticsContext);		
			AnalyticsContext.setThreadContext(eventData.analyticsContext);
			iResult = processEvent(source,eventData, JS_PROCESS_EVENT_SYNC);
		} finally {
			// Cleared in finally so the calling thread does not keep this event's analytics
			// context.
			AnalyticsContext.clearThreadContext();
		}
		return iResult;
	}
	
	public void routeEvents(JSONArray events, AnalyticsContext analyticsContext) {	
		if (events.isEmpty()) {
			return;
		}
		// After destroy, incoming events are logged and dropped instead of queued.
		if (destroyCalled) {
			logEventsDiscarded("routeEvents", events.toString());
			return;
		}
		for (Object event : events) {
			JSONArray params = new JSONArray();
			params.add(event);
			// Each event becomes its own queue entry, so the executor handles them one by one.
			eventQueue.add(new EventExecutionData(params,analyticsContext));
		}
		synchronized (eventQueue) {
			// The current executor will also drain these newly added events, so no second one is
			// submitted.
			if (routerExecutor != null) {
				return;
			}
			// The source is fixed when the executor is created and is used for every event it
			// later processes.
			routerExecutor = getRouterExecutor(analyticsContext.getSource());
		}
		getEventHandlerManager().submit(routerExecutor);
	}
	
	
	
	private EventHandlerManager.EventRouterExecutor getRouterExecutor(final AnalyticsContext.Source source) {
		return new EventHandlerManager.EventRouterExecutor() {
			@Override
			public void executeNextEvent() {
				// An executor that is no longer the current one returns without touching the
				// queue.
				if (this != routerExecutor) {
					return;
				}
				if (destroyCalled) {
					return;
				}
				EventExecutionData eventData;
				synchronized (eventQueue) {
					if (eventQueue.isEmpty()) {
						routerExecutor = null;
						return;
					}
					eventData = eventQueue.remove(0);
				}
				try {
					AuthenticationContext.setThreadContext(authenticationContext);
					AnalyticsContext.setThreadContext(eventData.analyticsContext);
					processEvent(source, eventData, JS_PROCESS_EVENT);
				} finally {	
					AuthenticationContext.clearThreadContext();
					AnalyticsContext.clearThreadContext();
					// Checking again under the lock means an event added meanwhile is either
					// picked up by the resubmit below or, once the field is null, starts a new
					// executor through routeEvents.
					synchronized (eventQueue) {
						if (eventQueue.isEmpty()) {
							routerExecutor = null;
							return;
						}
					}
					// Resubmitting makes each event a separate pool task instead of one long loop
					// that holds a thread.
					getEventHandlerManager().submit(this);
				}
			}
		};
	}
	
	private InvocationResult processEvent(AnalyticsContext.Source source, EventExecutionData eventData, String procedure) {
		// Copies the deployment-time global handlers into the session without overwriting, so
		// handlers registered in the session win.
		for (Map.Entry<Adapter, Scriptable> entry : getEventHandlerManager().getGlobalAdapterHandlers(source).entrySet()) {
			putEventHandlers(source, entry.getKey().getName(), entry.getValue(), false);
		}
		
		JSONArray event = eventData.eventParam;
		Scriptable params = JSObjectConverter.jsonToScriptable(event);
		DataAccessServiceImpl dataAccessService = getDataAccessService();
		InvocationResult result = null;
		
		for (String adapterName : AdapterSessionContainer.getSession().getAdapters()) {
			if (destroyCalled) {
				logEventsDiscarded("processEvent", event.toString());
				routerExecutor = null;
				return null;
			}
			// A read-only lookup; adapters with no handlers for this source are skipped.
			Scriptable handlers = putEventHandlers(source, adapterName, null, false);
			if (handlers == null) {
				continue;
			}

			
			Adapter adapter = getAdapterManager().getAdapter(adapterName);
			// The current thread's id is used as the request id.
			long requestId = Thread.currentThread().getId();
			try {
				result = dataAccessService.invokeDynamicProcedure(procedure, 
						adapter, 
						requestId, 
						new JavaScriptInternalProcedureInvoker(adapter, procedure), 
						params);
				// A synchronous call stops at the first handler whose result contains 'content'.
				if (!JS_PROCESS_EVENT_SYNC.equals(procedure) || result == null || !result.toJSON().containsKey(USSD_RESP_CONTENT)) {
					continue;
				}
				break;
			} 
			catch( RuntimeException e ) {
				// A failing adapter is logged and the loop moves on, so result keeps the value
				// from the last adapter that succeeded.
				logger.error(e, "processEvent", Messages.logger.failedHandlers, authenticationContext.hashCode(), adapter.getName());
                logger.debugWithI18N(e, "processEvent", Messages.logger.logEvents, authenticationContext.hashCode(), event.toString());
			} 
		}
		// executeNextEvent ignores this value; handleEvent gets either the first result that
		// contains content or the last result produced.
		return result;
	}

	private static EventHandlerManager getEventHandlerManager() {
		return getAdapterManager().getEventHandlerManager();
	}

	private static AdapterManager getAdapterManager() {
		return (AdapterManager)RssBrokerUtils.getBeanFactory().getBean("adapterManager");
	}
	
	private DataAccessServiceImpl getDataAccessService() {
		return (DataAccessServiceImpl) RssBrokerUtils.getBeanFactory().getBean("dataAccessService");
	}
}
