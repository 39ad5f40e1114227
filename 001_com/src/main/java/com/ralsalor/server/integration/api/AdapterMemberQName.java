package com.ralsalor.server.integration.api;

import java.io.Serializable;

/**
 * The name of a procedure or event source together with the name of its adapter. Two names are
 * equal when they are of the same kind and both parts are equal.
 */
public abstract class AdapterMemberQName implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String adapterName;
	private final String memberName;

	protected AdapterMemberQName(String adapterName, String memberName) {
		this.adapterName = adapterName;
		this.memberName = memberName;
	}

	protected static String[] split(String qualifiedName) {
		if (qualifiedName == null) {
			return null;
		}
		String[] parts = qualifiedName.split("\\.", -1);
		return parts.length == 2 && !parts[0].isEmpty() && !parts[1].isEmpty() ? parts : null;
	}

	public String getAdapterName() {
		return adapterName;
	}

	protected String getMemberName() {
		return memberName;
	}

	public String getCanonicalName() {
		return adapterName + "." + memberName;
	}

	@Override
	public String toString() {
		return getCanonicalName();
	}

	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass() && getCanonicalName().equals(((AdapterMemberQName) other).getCanonicalName());
	}

	@Override
	public int hashCode() {
		return getCanonicalName().hashCode();
	}
}
