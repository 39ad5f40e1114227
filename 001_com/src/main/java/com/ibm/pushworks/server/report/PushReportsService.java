/*
 * Declares the push reporting contract: success counts per application and type and per tag, error
 * counts split by error code, and the increments that feed both views.
 */
package com.ibm.pushworks.server.report;

import java.util.Map;

public interface PushReportsService {

	long getCountForApplication(String applicationId, String type);

	long getCountForTag(String tagId);
	
	Map<String, Long> getErrorCountForApplication(String applicationId, String type);
	
	Map<String, Long> getErrorCountForTag(String tagId);
	
	void incrementCount(String applicationId, String type, String tagId);
	
	void incrementErrorsCount(String applicationId, String type, String tagId, String errorCode);

	void incrementErrorsCount(String applicationId, String type, String tagId, String errorCode, int count);
}
