package com.ralsalor.integration.model;

import com.ibm.json.java.JSONObject;
import com.ralsalor.core.auth.impl.AuthenticationContext;
import com.ralsalor.core.auth.impl.AuthenticationContextPlugin;
import com.ralsalor.core.auth.impl.AuthenticationServiceBean;
import com.ralsalor.core.util.RssBrokerUtils;

import java.io.IOException;

/**
 * The device context (location, network and the like) that the client sends, kept for the
 * session. The client sends it whole, or as versioned changes to the one it sent before.
 */
public class SessionDeviceContext implements AuthenticationContextPlugin {

	private JSONObject deviceContext;
	private long version = -1;
	private String clientSession;

	public static SessionDeviceContext getInstance() {
		AuthenticationServiceBean authService = (AuthenticationServiceBean) RssBrokerUtils.getBeanFactory().getBean("ralsalorAuthenticationService");
		return authService.getContextPlugin(SessionDeviceContext.class);
	}

	public synchronized JSONObject getDeviceContext() {
		return deviceContext;
	}

	/**
	 * Replaces the context with the one given as JSON text.
	 */
	public synchronized void updateDeviceContext(String deviceContextJSON) throws IOException {
		deviceContext = JSONObject.parse(deviceContextJSON);
	}

	/**
	 * Merges the changes into the context. A change of the client's session, or force, starts
	 * from an empty context; without them a version not newer than the last one is ignored.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void updateDeviceContext(String deltaJSON, long newVersion, boolean force, String newClientSession) throws IOException {
		boolean restart = force || deviceContext == null || (newClientSession != null && !newClientSession.equals(clientSession));
		if (!restart && newVersion <= version) {
			return;
		}
		JSONObject delta = deltaJSON == null ? new JSONObject() : JSONObject.parse(deltaJSON);
		JSONObject merged = restart ? new JSONObject() : (JSONObject) deviceContext.clone();
		merged.putAll(delta);
		deviceContext = merged;
		version = newVersion;
		clientSession = newClientSession;
	}

	@Override
	public void setAuthenticationContext(AuthenticationContext authenticationContext) {
	}

	@Override
	public void destroy() {
	}
}
