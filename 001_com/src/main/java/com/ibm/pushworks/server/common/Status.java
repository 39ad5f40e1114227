package com.ibm.pushworks.server.common;

/**
 * The push service's name for the shared status type; all its logic is in the superclass.
 */
public class Status extends com.ralsalor.common.status.Status {

	public Status(Severity severity) {
		super(severity);
	}
}
