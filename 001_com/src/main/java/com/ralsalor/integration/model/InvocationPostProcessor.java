package com.ralsalor.integration.model;

import com.ralsalor.server.integration.api.InvocationResult;

/**
 * Runs on every result of an adapter's procedures before it is returned. This one returns the
 * result unchanged; a connection type that needs more names a subclass in its descriptor.
 */
public class InvocationPostProcessor {

	public InvocationResult process(InvocationResult result) {
		return result;
	}
}
