package com.ralsalor.server.auth.api;

/**
 * Handler notified on device single sign-on events.
 */
public interface DeviceSSOEventHandler  {

	/**
	 * Handles the return step of a device SSO flow.
	 */
	public void handleSSOReturnStep();
}
