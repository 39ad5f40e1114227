package com.ralsalor.gadgets;

import com.ralsalor.common.type.Environment;

/**
 * Thrown when a request reaches the gadget API in the old form, naming an application and an
 * environment but no API method; GadgetAPIServlet redirects it to the application's web page.
 */
public class OldAPIRequestException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String gadgetId;
	private final Environment gadgetEnv;

	public OldAPIRequestException(String gadgetId, Environment gadgetEnv) {
		super("Request for application " + gadgetId + " in environment " + gadgetEnv.getId() + " names no API method");
		this.gadgetId = gadgetId;
		this.gadgetEnv = gadgetEnv;
	}

	public String getGadgetId() {
		return gadgetId;
	}

	public Environment getGadgetEnv() {
		return gadgetEnv;
	}
}
