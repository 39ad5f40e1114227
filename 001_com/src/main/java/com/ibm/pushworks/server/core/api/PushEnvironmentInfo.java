package com.ibm.pushworks.server.core.api;

import com.ibm.pushworks.server.beans.PushCredentials;

/**
 * The credentials of one environment of an application on one platform, as the push service stores
 * them (asJson and the certificate blob) and hands them to the platform's mediator. Like a stored
 * environment, new credentials start enabled.
 */
public abstract class PushEnvironmentInfo implements PushCredentials {

	private boolean enabled = true;

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
