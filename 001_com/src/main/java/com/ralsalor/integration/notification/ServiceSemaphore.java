package com.ralsalor.integration.notification;

/**
 * The mediators' pause for an outside push service that asked to be left alone for a while; the
 * push service's semaphore does the work.
 */
public class ServiceSemaphore extends com.ibm.pushworks.server.notification.ServiceSemaphore {

	public ServiceSemaphore(int maxWaitSec) {
		super(maxWaitSec);
	}
}
