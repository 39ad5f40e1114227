package com.ralsalor.report.analytics.model;

/**
 * One aggregate of facts while the cube is built: the fields of the first fact counted and the
 * number of facts counted. Slices are equal only to themselves.
 */
public class CubeSlice {
	private final String date;
	private final String name;
	private final String version;
	private final String device;
	private final String environment;
	private int count;

	public CubeSlice(String date, String name, String version, String device, String environment) {
		this.date = date;
		this.name = name;
		this.version = version;
		this.device = device;
		this.environment = environment;
	}

	public String getDate() {
		return date;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getDevice() {
		return device;
	}

	public String getEnvironment() {
		return environment;
	}

	public int getCount() {
		return count;
	}

	public void incrementCount() {
		count++;
	}

	@Override
	public String toString() {
		return "CubeSlice [date=" + date + ", name=" + name + ", version=" + version + ", device="
				+ device + ", environment=" + environment + ", count=" + count + "]";
	}
}
