package com.ralsalor.server.bundle.api;

/**
 * Hands out the services of a project. Its state, shared by the project's threads, stands in the
 * ProjectLocal.
 */
public class ServiceManager {

	/** The state that a project's service managers share. */
	public static class CommonState {
	}
}
