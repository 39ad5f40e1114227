package com.ralsalor.core.auth.api;

import com.ibm.json.java.JSONObject;
import com.ralsalor.core.auth.impl.LoginConfigurationService;
import com.ralsalor.server.auth.api.UserIdentity;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.mozilla.javascript.Scriptable;

/**
 * Authentication of the current request: runs the realms of protected resources and tells the
 * identities they established.
 */
public interface AuthenticationService {

	LoginConfigurationService getLoginConfigurationService();

	/**
	 * Runs the action once every realm of the resource has succeeded; otherwise throws
	 * RalsaLorAuthenticationException with the challenges or the failure.
	 */
	Object accessResource(ProtectedResource resource, ProtectedAction action) throws Exception;

	ProtectedResource findProtectedResourceByPath(String path, String version);

	UserIdentity getIdentity(String realmName);

	UserIdentity getUserRealmIdentity();

	Map<String, UserIdentity> getAllIdentities();

	void login(String realmName);

	void resourceLogin(ProtectedResource resource);

	void logout(String realmName);

	JSONObject setUserIdentity(String realmName, Scriptable identity);

	boolean isAuditingRequired(String loginModuleName);

	ProtectedResource getCurrentResource();

	HttpServletRequest getCurrentRequest();
}
