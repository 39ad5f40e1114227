/*
 * Holds one analytics application context as a plugin of the authentication service. getInstance
 * fetches this plugin from the authentication service bean. The synchronized accessors guard the
 * one field when several requests read or set it at once.
 */
package com.ralsalor.integration.model;

import com.ibm.json.java.JSONObject;
import com.ralsalor.core.auth.impl.AuthenticationContext;
import com.ralsalor.core.auth.impl.AuthenticationContextPlugin;
import com.ralsalor.core.auth.impl.AuthenticationServiceBean;
import com.ralsalor.core.util.RssBrokerUtils;

/**
 * The application context that an adapter sets for analytics, kept for the session.
 */
public class SessionApplicationContext implements AuthenticationContextPlugin {

	private JSONObject appContext;

	public static SessionApplicationContext getInstance() {
		AuthenticationServiceBean authService = (AuthenticationServiceBean) RssBrokerUtils.getBeanFactory().getBean("ralsalorAuthenticationService");
		return authService.getContextPlugin(SessionApplicationContext.class);
	}

	public synchronized JSONObject getAppContext() {
		return appContext;
	}

	public synchronized void setAppContext(JSONObject appContext) {
		this.appContext = appContext;
	}

	/**
	 * The plugin needs nothing from the authentication context, so this method is empty.
	 */
	@Override
	public void setAuthenticationContext(AuthenticationContext authenticationContext) {
	}

	/**
	 * Nothing is held that needs releasing, so ending the session does nothing here.
	 */
	@Override
	public void destroy() {
	}
}
