/*
 * Keeps in-memory push counters: total counts per application-mediator key and per event source,
 * and error counts split by error type for the same two keys. Application keys are built as
 * "<applicationId>-<mediator>"; each map, including every inner error map, is guarded by its own
 * monitor. Error counts create their inner map on first use and then share the plain count logic.
 */
package com.ralsalor.integration.services.impl;

import com.ralsalor.integration.services.api.PushReportsService;

import java.util.HashMap;
import java.util.Map;

public class PushReportsServiceImpl implements PushReportsService {
	
	private final Map<String, Long> applicationIdCounts = new HashMap<String, Long>();
	private final Map<String, Long> eventSourceIdCounts = new HashMap<String, Long>();

	private final Map<String, Map<String, Long>> applicationIdErrorCounts = new HashMap<String, Map<String, Long>>();
	private final Map<String, Map<String, Long>> eventSourceErrorCounts = new HashMap<String, Map<String, Long>>();
	
	@Override
	public long getCountForApplication(String applicationId,String mediator) {
		// Unknown keys read as 0, so no entry is created by reading.
		return getCount(applicationId + "-" + mediator, applicationIdCounts);
	}
	
	@Override
	public long getCountForEventSource(String eventSourceId) {
		return getCount(eventSourceId, eventSourceIdCounts);
	}
	
	@Override
	public Map<String, Long> getErrorCountForApplication(String applicationId,String mediator){
		synchronized (applicationIdErrorCounts) {
			// Returns the live inner map for the key, or null when no error was counted for it.
			return applicationIdErrorCounts.get(applicationId + "-" + mediator);
		}
	}

	@Override
	public Map<String, Long> getErrorCountForEventSource(String eventSourceId){
		synchronized (eventSourceErrorCounts) {
			return eventSourceErrorCounts.get(eventSourceId);
		}
	}

	@Override
	public void incrementCount(String applicationId,String mediator, String eventSourceId) {
		// Example: the first call with ("app1", "gcm", "es1") sets "app1-gcm" to 1 and "es1" to 1.
		increment(applicationId + "-" + mediator, applicationIdCounts,1);
		increment(eventSourceId, eventSourceIdCounts,1);		
	}
	
	@Override
	public void incrementErrorsCount(String applicationId,String mediator, String eventSourceId, String errorType){
		incrementError(applicationId + "-" + mediator, errorType, applicationIdErrorCounts,1);
		// A null event source skips only the event source counter; the application counter is
		// still raised.
		if (eventSourceId != null)
			incrementError(eventSourceId, errorType, eventSourceErrorCounts,1);
	}
	
	@Override
	public void incrementErrorsCount(String applicationId,String mediator, String eventSourceId, String errorType, int incrementCount){
		incrementError(applicationId + "-" + mediator, errorType, applicationIdErrorCounts,incrementCount);
		if (eventSourceId != null)
			incrementError(eventSourceId, errorType, eventSourceErrorCounts,incrementCount);
	}
	
	private long getCount(String key, 
			              Map<String, Long> map) {
		Long count;
		synchronized (map) {
			count = map.get(key);
		}
		if (count == null)
			return 0;
		return count;
	}
	
	private void increment(String key, 
			               Map<String, Long> map,
			               int incrementCount) {
		synchronized (map) {
			// getCount locks the same map again, which is allowed because Java monitors are
			// reentrant, so the read and write happen as one step.
			map.put(key, getCount(key, map) + incrementCount);
		}
	}	
	
	private void incrementError(String key,
								String errorType,
								Map<String, Map<String, Long>> errorsMap,
								int incrementCount){
		Map<String, Long> errorCountsMap;
		synchronized(errorsMap){
			errorCountsMap = errorsMap.get(key);
		}
		if(errorCountsMap == null){
			synchronized(errorsMap){
				// Looked up again under the lock so that two threads racing on a new key share one
				// inner map; it starts at 0 for this error type before increment adds to it.
				errorCountsMap = errorsMap.get(key);
				if(errorCountsMap == null){
					errorCountsMap = new HashMap<String, Long>();
					errorCountsMap.put(errorType, 0L);
					errorsMap.put(key, errorCountsMap);
				}
			}
		}
		increment(errorType, errorCountsMap, incrementCount);		
	}
}
