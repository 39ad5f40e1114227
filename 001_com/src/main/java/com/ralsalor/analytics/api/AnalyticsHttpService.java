package com.ralsalor.analytics.api;

/**
 * Sends analytics data to the analytics server in bulk.
 */
public interface AnalyticsHttpService {

	boolean isInitialized();

	/**
	 * Stops the sending threads and closes the HTTP client.
	 */
	void shutdown();
}
