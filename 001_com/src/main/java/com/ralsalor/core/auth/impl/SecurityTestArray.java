package com.ralsalor.core.auth.impl;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A named security test: its realm entries, and the expiration of the access tokens issued for it.
 */
public class SecurityTestArray extends ArrayList<SecurityEntry> {

	private static final long serialVersionUID = 2955062744000837911L;

	public static final long DEFAULT_TOKEN_TIMEOUT_SEC = 3600;

	private final String name;
	private final long tokenTimeoutSec;
	private boolean unmodifiable = false;

	public SecurityTestArray(String name) {
		this.name = name;
		this.tokenTimeoutSec = DEFAULT_TOKEN_TIMEOUT_SEC;
	}

	/**
	 * @throws NumberFormatException when the expiration is not a number
	 */
	public SecurityTestArray(String name, String tokenTimeoutSec) {
		this(null, name, tokenTimeoutSec);
	}

	/**
	 * Starts with the entries of base, when there is one.
	 * @throws NumberFormatException when the expiration is not a number
	 */
	public SecurityTestArray(SecurityTestArray base, String name, String tokenTimeoutSec) {
		this.name = name;
		this.tokenTimeoutSec = tokenTimeoutSec == null || tokenTimeoutSec.trim().isEmpty() ? DEFAULT_TOKEN_TIMEOUT_SEC
				: Long.parseLong(tokenTimeoutSec.trim());
		if (base != null)
			super.addAll(base);
	}

	public String getName() {
		return name;
	}

	public long getTokenTimeoutSec() {
		return tokenTimeoutSec;
	}

	/**
	 * The realm of the user test, or null.
	 */
	public String getUserRealm() {
		return getRealmOf(SecurityEntry.SecurityType.USER_AUTH);
	}

	/**
	 * The realm of the device test, or null.
	 */
	public String getDeviceRealm() {
		return getRealmOf(SecurityEntry.SecurityType.DEVICE_AUTH);
	}

	private String getRealmOf(SecurityEntry.SecurityType type) {
		for (SecurityEntry entry : this) {
			if (entry.getType() == type)
				return entry.getName();
		}
		return null;
	}

	/**
	 * The realm names separated by spaces, as an OAuth scope.
	 */
	public String toScope() {
		StringBuilder scope = new StringBuilder();
		for (SecurityEntry entry : this) {
			if (scope.length() > 0)
				scope.append(' ');
			scope.append(entry.getName());
		}
		return scope.toString();
	}

	/**
	 * Every later change of the entries throws UnsupportedOperationException.
	 */
	public void setUnmodifiable() {
		unmodifiable = true;
	}

	private void checkModifiable() {
		if (unmodifiable)
			throw new UnsupportedOperationException("The security test " + name + " can't be changed");
	}

	@Override
	public boolean add(SecurityEntry e) {
		checkModifiable();
		return super.add(e);
	}

	@Override
	public void add(int index, SecurityEntry e) {
		checkModifiable();
		super.add(index, e);
	}

	@Override
	public boolean addAll(Collection<? extends SecurityEntry> c) {
		checkModifiable();
		return super.addAll(c);
	}

	@Override
	public SecurityEntry remove(int index) {
		checkModifiable();
		return super.remove(index);
	}

	@Override
	public boolean remove(Object o) {
		checkModifiable();
		return super.remove(o);
	}

	@Override
	public SecurityEntry set(int index, SecurityEntry e) {
		checkModifiable();
		return super.set(index, e);
	}

	@Override
	public void clear() {
		checkModifiable();
		super.clear();
	}
}
