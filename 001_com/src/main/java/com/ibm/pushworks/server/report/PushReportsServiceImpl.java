/*
 * Keeps push report counters in memory, keyed by application id and type joined with a hyphen and,
 * separately, by tag id, so each increment updates both views. Success counts sit in flat maps,
 * and error counts in nested maps from key to error code to count. Each outer map serves as its
 * own lock around reads and writes.
 */
package com.ibm.pushworks.server.report;

import java.util.HashMap;
import java.util.Map;

public class PushReportsServiceImpl implements PushReportsService {

	private final Map<String, Long> applicationIdCounts = new HashMap<String, Long>();
	private final Map<String, Long> tagIdCounts = new HashMap<String, Long>();
	private final Map<String, Map<String, Long>> applicationIdErrorCounts = new HashMap<String, Map<String, Long>>();
	private final Map<String, Map<String, Long>> tagIdErrorCounts = new HashMap<String, Map<String, Long>>();

	@Override
	public long getCountForApplication(String applicationId, String type) {
		// For example, application "a1" and type "ios" read the entry "a1-ios", and a missing
		// entry reads as 0.
		return getCount(applicationId+"-"+type, applicationIdCounts);
	}

	@Override
	public long getCountForTag(String tagId) {
		return getCount(tagId, tagIdCounts);
	}

	@Override
	public Map<String, Long> getErrorCountForApplication(String applicationId, String type) {
		synchronized (applicationIdErrorCounts) {
			return applicationIdErrorCounts.get(applicationId+"-"+type);
		}
	}

	@Override
	public Map<String, Long> getErrorCountForTag(String tagId) {
		synchronized (tagIdErrorCounts) {
			return tagIdErrorCounts.get(tagId);
		}
	}

	@Override
	public void incrementCount(String applicationId, String type, String tagId) {
		increment(applicationId+"-"+type, applicationIdCounts, 1);
		increment(tagId, this.tagIdCounts, 1);
	}

	@Override
	public void incrementErrorsCount(String applicationId, String type, String tagId, String errorCode) {
		incrementError(applicationId+"-"+type, errorCode, applicationIdErrorCounts, 1);
		incrementError(tagId, errorCode, tagIdErrorCounts, 1);
	}

	@Override
	public void incrementErrorsCount(String applicationId, String type, String tagId, String errorCode, int incrementCount) {
		incrementError(applicationId+"-"+type, errorCode, applicationIdErrorCounts, incrementCount);
		incrementError(tagId, errorCode, tagIdErrorCounts, incrementCount);
	}

	/**
	 * Returns 0 instead of null for an absent key, so increment can add to it directly.
	 */
	private long getCount(String key, Map<String, Long> map) {
		Long count;
		synchronized (map) {
			count = map.get(key);
		}
		if (count == null ){
			return 0;
		}
		return count;
	}
	
	/**
	 * Holding the map's lock across the read and the put keeps the read-modify-write atomic; the
	 * nested getCount re-enters the same monitor, which Java allows. For example, a stored 4 plus
	 * 3 stores 7.
	 */
	private void increment(String key, Map<String, Long> map, int incrementCount){
		synchronized (map) {
			map.put(key, getCount(key, map) + incrementCount);
		}		
	}

	private void incrementError(String key, String errorCode, Map<String, Map<String, Long>> errorsMap, int incrementCount){
		Map<String, Long> errorCountsMap;
		synchronized (errorsMap) {
			errorCountsMap = errorsMap.get(key);
		}
		// The lookup is repeated under the lock so that two threads that both found no inner map
		// still create only one. The new map starts with this error code at 0.
		if (errorCountsMap == null) {
			synchronized (errorsMap) {
				errorCountsMap = errorsMap.get(key);
				if (errorCountsMap == null) {
					errorCountsMap = new HashMap<String, Long>();
					errorCountsMap.put(errorCode, 0l);
					errorsMap.put(key, errorCountsMap);
				}					
			}
		}
		increment(errorCode, errorCountsMap, incrementCount);				
	}
}
