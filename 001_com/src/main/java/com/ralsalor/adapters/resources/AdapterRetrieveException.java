/*
 * Checked exception wrapping any failure in storing or deploying an adapter, together with that
 * adapter's name.
 */
package com.ralsalor.adapters.resources;

public class AdapterRetrieveException extends Exception {

	private static final long serialVersionUID = 1L;

	private String adapterName;

	public AdapterRetrieveException(String adapterName, Throwable t) {
		super(t);
		this.adapterName = adapterName;
	}

	public String getAdapterName() {
		return adapterName;
	}

}
