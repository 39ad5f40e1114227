package com.ralsalor.gadgets;

import com.ralsalor.common.status.Status;

/**
 * A failed application deployment, carrying the status of every step taken so far.
 */
public class GadgetDeployException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final Status status;

	public GadgetDeployException(Status status) {
		super(status.getMessage());
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}
}
