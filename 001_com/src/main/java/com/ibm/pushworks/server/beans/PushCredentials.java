/*
 * Contract shared by the credential types: each reports its Platform, validates itself, merges
 * stored JSON and blob into its empty fields, and exposes a blob.
 */
package com.ibm.pushworks.server.beans;

import com.ibm.pushworks.server.common.Jsonable;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.exceptions.PushWorksBadRequestException;

public interface PushCredentials extends Jsonable {
	Platform getPlatform();

	public boolean isEnabled();

	void validate() throws PushWorksBadRequestException;

	public void merge(String coreConfig, byte[] certBlob);

	public byte[] getCertificateBlob();

}
