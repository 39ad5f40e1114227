/*
 * Takes a snapshot of an adapter when it is constructed and keeps it in final fields for the
 * console to read.
 */
package com.ralsalor.console.models;

import com.ralsalor.integration.model.Adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter as the console lists it: its name, description, platform version, last update and
 * procedures.
 */
public class AdapterModel {

	private final String name;
	private final String description;
	private final String platformVersion;
	private final String lastUpdateTime;
	private final boolean javaAdapter;
	private final List<String> procedures;

	public AdapterModel(Adapter adapter) {
		name = adapter.getName();
		description = adapter.getDescription();
		platformVersion = adapter.getPlatformVersion();
		lastUpdateTime = adapter.getLastUpdateTimeAsString();
		javaAdapter = adapter.isJavaAdapter();
		// Only the procedure names are kept. They are copied from the keys of the adapter's
		// procedure map into a new list, so the list follows that map's key iteration order.
		procedures = new ArrayList<String>(adapter.getProcedures().keySet());
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getPlatformVersion() {
		return platformVersion;
	}

	public String getLastUpdateTime() {
		return lastUpdateTime;
	}

	public boolean isJavaAdapter() {
		return javaAdapter;
	}

	/**
	 * Returns the stored list itself, so a caller that changes it changes this model.
	 */
	public List<String> getProcedures() {
		return procedures;
	}
}
