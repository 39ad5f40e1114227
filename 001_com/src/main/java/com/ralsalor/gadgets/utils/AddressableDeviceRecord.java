package com.ralsalor.gadgets.utils;

import com.ralsalor.common.type.TargetCategory;

/**
 * The highest count of addressable devices of one application in a period, with the application's
 * target category; records sort by application name.
 */
public class AddressableDeviceRecord implements Comparable<AddressableDeviceRecord> {

	public String appName;
	public TargetCategory targetCategory;
	public long count;

	public AddressableDeviceRecord(String appName, TargetCategory targetCategory, long count) {
		this.appName = appName;
		this.targetCategory = targetCategory;
		this.count = count;
	}

	public String getAppName() {
		return appName;
	}

	public long getCount() {
		return count;
	}

	@Override
	public int compareTo(AddressableDeviceRecord other) {
		return appName.compareTo(other.appName);
	}
}
