package com.ibm.license.metric;

/**
 * The installed instance of a software that metrics are logged for.
 */
public class InstanceDetails {

	private final String name;
	private final String installPath;
	private final String instanceId;

	public InstanceDetails(String name, String installPath, String instanceId) {
		this.name = name;
		this.installPath = installPath;
		this.instanceId = instanceId;
	}

	public String getName() {
		return name;
	}

	public String getInstallPath() {
		return installPath;
	}

	public String getInstanceId() {
		return instanceId;
	}
}
