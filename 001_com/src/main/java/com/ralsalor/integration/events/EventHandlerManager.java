/*
 * Holds the event handlers that adapters register while being deployed, keyed by analytics source,
 * and runs event router executors on a shared pool of daemon threads. The constructor creates a
 * concurrent map for each Source value, so a lookup for any defined source finds a map. submit
 * counts a task as outstanding from the moment it is queued until its run ends, whether it
 * finishes normally or throws.
 */
package com.ralsalor.integration.events;

import com.ralsalor.integration.model.Adapter;
import com.ralsalor.integration.services.model.AnalyticsContext;
import com.ralsalor.server.util.ProjectLocal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.mozilla.javascript.Scriptable;

public class EventHandlerManager {

	private final Map<AnalyticsContext.Source, Map<Adapter, Scriptable>> globalSourceAdapterHandlers;
	
    /**
     * The pool size is twice the available processors, for example 8 threads on 4 cores; the
     * threads are daemons, and each one wraps its runnable with the ProjectLocal of the thread
     * that causes it to be created.
     */
    private final ExecutorService executors = Executors.newFixedThreadPool(2 * Runtime.getRuntime().availableProcessors(),
    		new ThreadFactory() {
				// Used only to number the thread names.
				private int counter = 0;
				@Override
				public Thread newThread(Runnable r) {	
					Thread result = new Thread(null, ProjectLocal.get().createProjectLocalRunnable(r), "Ralsalor EventHandlerManager thread " + ++counter);
					result.setDaemon(true);
					return result;
				}
    		});
    
    /**
     * Incremented before the task is queued and decremented in finally, so it counts both queued
     * and running tasks.
     */
    private final AtomicInteger numOutstanding = new AtomicInteger();
    
	public EventHandlerManager() {
		super();
		globalSourceAdapterHandlers = new ConcurrentHashMap<>();
		for (AnalyticsContext.Source source : AnalyticsContext.Source.values()) {
			globalSourceAdapterHandlers.put(source, new ConcurrentHashMap<Adapter, Scriptable>());
		}
	}

	public void setGlobalEventHandlers(AnalyticsContext.Source source, Adapter adapter, Scriptable eventHandlers) {
		Map<Adapter, Scriptable> adapterHandlers = globalSourceAdapterHandlers.get(source);
		// Needs no null check for a defined source, because the constructor created a map for each
		// one.
		adapterHandlers.put(adapter, eventHandlers);
	}
	
	public void removeGlobalEventHandlers(Adapter adapter) {
		for (AnalyticsContext.Source source : AnalyticsContext.Source.values()) {
			Map<Adapter, Scriptable> adapterHandlers = globalSourceAdapterHandlers.get(source);
			adapterHandlers.remove(adapter);
		}
	}
    
    public void submit(final EventRouterExecutor eventRouterExecutor) {
    	this.numOutstanding.incrementAndGet();
    	this.executors.submit(new Runnable() {				
			@Override
			public void run() {
				try {
					eventRouterExecutor.executeNextEvent();
				} catch (RuntimeException e) {
					Thread current = Thread.currentThread();
					// Hands RuntimeExceptions to the thread's uncaught handler so they get
					// reported instead of sitting unread in the Future that submit returns.
					current.getUncaughtExceptionHandler().uncaughtException(current, e);
				} finally {
					EventHandlerManager.this.numOutstanding.decrementAndGet();
				}
			}
		});
    }
    
    public int getNumTasksOutstanding() {
    	return this.numOutstanding.get();
    }

	public Map<Adapter, Scriptable> getGlobalAdapterHandlers(AnalyticsContext.Source source) {
		return globalSourceAdapterHandlers.get(source);
	}
	
	
	public static interface EventRouterExecutor {
		
		public abstract void executeNextEvent();
		
	}
}
