/*
 * Holds the immutable connection settings that ExtremeScaleAttributeStoreManager reads in connect
 * and getMap; toString is what that manager writes to its debug log.
 */
package com.ralsalor.core.attrstore;

public class ExtremeScaleManagerConfiguration {

	/**
	 * Name under which connect looks up this bean when the manager was built without a
	 * configuration.
	 */
	public static final String BEAN_ID = "xsConfiguration";
	
	public final String endpoint;
	public final String userName;
	public final String password;
	public final String gridName;
	public final String mapName;
	
	/**
	 * No value is checked, so null user name and password are accepted.
	 */
	public ExtremeScaleManagerConfiguration(String endpoint, String userName, String password, String gridName, String mapName) {
		this.endpoint = endpoint;
		this.userName = userName;
		this.password = password;
		this.gridName = gridName;
		this.mapName = mapName;
	}
	
	/**
	 * A null password prints as null and any other value as four asterisks.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(ExtremeScaleManagerConfiguration.class.getSimpleName()).append(":");
		sb.append(" endpoint=").append(this.endpoint);
		sb.append(" userName=").append(this.userName);
		// the password is masked since this text is written to the log
		sb.append(" password=").append(this.password == null ? null : "****");
		sb.append(" gridName=").append(this.gridName);
		sb.append(" mapName=").append(this.mapName);
		return sb.toString();
	}
	
}
