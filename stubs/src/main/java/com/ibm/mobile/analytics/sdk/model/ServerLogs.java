/*
 * Stand-in for the analytics SDK (client of an analytics server): the event of one server log record.
 */
package com.ibm.mobile.analytics.sdk.model;

import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;

/**
 * Stores each value under its field name; setLevel keeps the constant's name.
 */
public class ServerLogs extends EventReport {

	public void setLevel(Level level) throws AnalyticArgumentException {
		set("level", level);
	}

	public void setMessage(String message) throws AnalyticArgumentException {
		set("message", message);
	}

	public void setLoggerName(String loggerName) throws AnalyticArgumentException {
		set("loggerName", loggerName);
	}

	public void setSourceClass(String sourceClass) throws AnalyticArgumentException {
		set("sourceClass", sourceClass);
	}

	public void setSourceMethodName(String sourceMethodName) throws AnalyticArgumentException {
		set("sourceMethodName", sourceMethodName);
	}

	public void setThreadID(long threadID) throws AnalyticArgumentException {
		set("threadID", threadID);
	}
}
