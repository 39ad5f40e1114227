/*
 * Writes one application activity row: its time, application, environment, request, client and
 * device details, and three JSON contexts.
 */
package com.ralsalor.report.impl;

import com.ibm.json.java.JSONObject;

import java.util.Calendar;

public interface IGadgetReportsDAO {

	void logGadgetActivity(Calendar calendar,
			String gadgetName,
			String gadgetVersion, String environment,
			String activity, String source, String adapter,
			String procedure, String useragent, String sessionId,
			String ipAddress, String deviceId,
			String deviceOs, String deviceModel,
			JSONObject event, JSONObject deviceContext, JSONObject applicationContext);
}
