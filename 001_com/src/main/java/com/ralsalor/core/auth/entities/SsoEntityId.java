/*
 * A three-string key with null-aware equality and a hash code built from the fields joined by
 * newlines, so equal keys hash alike and any field may be null.
 */
package com.ralsalor.core.auth.entities;

import java.io.Serializable;

/**
 * The key of SsoEntity: the device, its login module and the login module signed on to.
 */
public class SsoEntityId implements Serializable {

	private static final long serialVersionUID = 5184573619394837516L;

	private String deviceId;
	private String deviceLoginModule;
	private String ssoLoginModule;

	public SsoEntityId() {
	}

	public SsoEntityId(String deviceId, String deviceLoginModule, String ssoLoginModule) {
		this.deviceId = deviceId;
		this.deviceLoginModule = deviceLoginModule;
		this.ssoLoginModule = ssoLoginModule;
	}

	@Override
	public int hashCode() {
		// A null field becomes the text "null" here, so a key holding null hashes like one holding
		// "null"; equals still tells them apart.
		return (String.valueOf(deviceId) + '\n' + deviceLoginModule + '\n' + ssoLoginModule).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SsoEntityId))
			return false;
		SsoEntityId other = (SsoEntityId) obj;
		return equal(deviceId, other.deviceId) && equal(deviceLoginModule, other.deviceLoginModule)
				&& equal(ssoLoginModule, other.ssoLoginModule);
	}

	/**
	 * Two nulls are equal; a null and a non-null string are not.
	 */
	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public String toString() {
		return deviceId + "_" + deviceLoginModule + "_" + ssoLoginModule;
	}
}
