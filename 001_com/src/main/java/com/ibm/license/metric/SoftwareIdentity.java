package com.ibm.license.metric;

/**
 * The software that metrics are logged for: its persistent id, which identities are compared by,
 * its name and its installed instance.
 */
public class SoftwareIdentity implements Cloneable {

	private String persistentId;
	private final String name;
	private final InstanceDetails instanceDetails;

	public SoftwareIdentity(String persistentId, String name, InstanceDetails instanceDetails) {
		this.persistentId = persistentId;
		this.name = name;
		this.instanceDetails = instanceDetails;
	}

	public String getPersistentId() {
		return persistentId;
	}

	public void setPersistentId(String persistentId) {
		this.persistentId = persistentId;
	}

	public String getName() {
		return name;
	}

	public InstanceDetails getInstanceDetails() {
		return instanceDetails;
	}

	/** The name of this identity's metric files, without extension: the persistent id and the instance id. */
	public String getSlmtagFileBaseName() {
		String instanceId = instanceDetails == null ? null : instanceDetails.getInstanceId();
		return (persistentId + (instanceId == null || instanceId.length() == 0 ? "" : "-" + instanceId)).replaceAll("[^A-Za-z0-9_.-]", "_");
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SoftwareIdentity && String.valueOf(persistentId).equals(String.valueOf(((SoftwareIdentity) other).persistentId));
	}

	@Override
	public int hashCode() {
		return String.valueOf(persistentId).hashCode();
	}
}
