package com.ibm.pushworks.server.common;

/**
 * Message statuses for a push notification. 
 */
public enum MessageStatus {
	/**
	 * Declaration order fixes ordinal() values, so reordering these changes them.
	 */
	ACCEPTED,
	PROCESSING,
	PROCESSINGFAILED,
	COMPLETE;
}
