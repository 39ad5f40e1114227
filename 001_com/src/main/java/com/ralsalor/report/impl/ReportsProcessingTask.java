package com.ralsalor.report.impl;

import com.ralsalor.server.report.api.AnalyticsService;
import com.ralsalor.server.task.api.TaskBase;

/**
 * Turns the new rows of the activity and notification reports into their daily totals, at each step
 * (TaskBase's delay).
 */
public class ReportsProcessingTask extends TaskBase {

	private AnalyticsService analyticsService;

	public void setAnalyticsService(AnalyticsService analyticsService) {
		this.analyticsService = analyticsService;
	}

	@Override
	public void step() {
		analyticsService.processActivityTable();
		analyticsService.processNotificationActivityTable();
	}
}
