package com.ralsalor.server.report.api;

/**
 * Turns the raw report tables into the processed analytics tables.
 */
public interface AnalyticsService {

	/**
	 * Turns new rows of the application activity table into daily facts, then rebuilds the cube of
	 * the last 30 days.
	 */
	void processActivityTable();

	/**
	 * Totals new rows of the notification activity table per day, event source and mediator.
	 */
	void processNotificationActivityTable();
}
