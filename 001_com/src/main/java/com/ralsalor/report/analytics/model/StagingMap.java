/*
 * Groups activity rows that share a day, source, environment, application name and version, user
 * agent, device id, OS and model, and counts the rows folded into the group. Every identity field
 * is final, so a group's key never changes once it is built; only the count moves.
 */
package com.ralsalor.report.analytics.model;

/**
 * Activity rows of one day, device, OS, model, environment, application name and version, with the
 * number of rows folded into it.
 */
public class StagingMap {
	/**
	 * Kept as a string, so two rows fall into the same group only when their date strings are
	 * equal.
	 */
	private final String date;
	private int count;
	private final String source;
	private final String environment;
	private final String name;
	private final String version;
	private final String userAgent;
	private final String deviceId;
	private final String deviceOs;
	private final String deviceModel;

	public StagingMap(String date, int count, String source, String environment, String name,
			String version, String userAgent, String deviceId, String deviceOs, String deviceModel) {
		this.date = date;
		this.count = count;
		this.source = source;
		this.environment = environment;
		this.name = name;
		this.version = version;
		this.userAgent = userAgent;
		this.deviceId = deviceId;
		this.deviceOs = deviceOs;
		this.deviceModel = deviceModel;
	}

	public String getDate() {
		return date;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Called once for each further row that matches this group, so a group that starts at 1 ends
	 * at its total row count.
	 */
	public void incrementCount() {
		count++;
	}

	public String getSource() {
		return source;
	}

	public String getEnvironment() {
		return environment;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceOs() {
		return deviceOs;
	}

	public String getDeviceModel() {
		return deviceModel;
	}
}
