package com.ralsalor.core.auth.impl;

import com.ibm.json.java.JSONObject;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.applications.bean.RalsalorApplicationRuntime;
import com.ralsalor.core.auth.api.AuthenticationService;
import com.ralsalor.core.auth.api.ProtectedAction;
import com.ralsalor.core.auth.api.ProtectedResource;
import com.ralsalor.core.auth.dao.ISsoDAO;
import com.ralsalor.core.util.Services;
import com.ralsalor.server.auth.api.UserIdentity;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.mozilla.javascript.Scriptable;

/**
 * The bean ralsalorAuthenticationService: authentication through the AuthenticationContext of the
 * current request, with the login configuration and the single sign-on store it is given.
 */
public class AuthenticationServiceBean implements AuthenticationService {

	private LoginConfigurationService loginConfigurationService;
	private ISsoDAO ssoDao;

	public void setLoginConfigurationService(LoginConfigurationService loginConfigurationService) {
		this.loginConfigurationService = loginConfigurationService;
	}

	@Override
	public LoginConfigurationService getLoginConfigurationService() {
		return loginConfigurationService;
	}

	public void setSsoDao(ISsoDAO ssoDao) {
		this.ssoDao = ssoDao;
	}

	public ISsoDAO getSsoDao() {
		return ssoDao;
	}

	private AuthenticationContext getContext() {
		AuthenticationContext ctx = AuthenticationContext.getCurrentContext();
		if (ctx == null)
			throw new IllegalStateException("No authentication context is bound to this thread.");
		return ctx;
	}

	/**
	 * A null resource is not protected: the action runs at once.
	 */
	@Override
	public Object accessResource(ProtectedResource resource, ProtectedAction action) throws Exception {
		AuthenticationContext ctx = getContext();
		try {
			ctx.pushCurrentResource(resource);
			return action.execute();
		} finally {
			ctx.popCurrentResource();
		}
	}

	/**
	 * The static resources of the configuration come first, then the resources of the deployed
	 * application environments.
	 */
	@Override
	public ProtectedResource findProtectedResourceByPath(String path, String version) {
		for (ProtectedResource resource : loginConfigurationService.getStaticResources()) {
			if (resource.matches(path, version))
				return resource;
		}
		for (RalsalorApplicationRuntime application : Services.getApplicationManagementService().getApplications()) {
			for (RalsalorApplicationEnvironmentRuntime environment : application.getEnvironmentRuntimes()) {
				ProtectedResource resource = environment.getProtectedResource();
				if (resource != null && resource.isValid() && resource.matches(path, version))
					return resource;
			}
		}
		return null;
	}

	@Override
	public UserIdentity getIdentity(String realmName) {
		return getContext().getIdentityForRealm(realmName);
	}

	/**
	 * The identity in the user realm of the current resource, or null when it has none.
	 */
	@Override
	public UserIdentity getUserRealmIdentity() {
		return getContext().getUserIdentityForCurrentResource();
	}

	@Override
	public Map<String, UserIdentity> getAllIdentities() {
		return getContext().getAllIdentities();
	}

	@Override
	public void login(String realmName) {
		getContext().login(realmName);
	}

	/**
	 * Runs the realms of the resource, or of the current resource when it is null.
	 */
	@Override
	public void resourceLogin(ProtectedResource resource) {
		AuthenticationContext ctx = getContext();
		try {
			ctx.pushCurrentResource(resource == null ? AuthenticationContext.getCurrentResource() : resource);
		} finally {
			ctx.popCurrentResource();
		}
	}

	@Override
	public void logout(String realmName) {
		getContext().logout(realmName);
	}

	@Override
	public JSONObject setUserIdentity(String realmName, Scriptable identity) {
		return getContext().setUserIdentity(realmName, identity);
	}

	@Override
	public boolean isAuditingRequired(String loginModuleName) {
		return loginConfigurationService.isAuditingRequired(loginModuleName);
	}

	@Override
	public ProtectedResource getCurrentResource() {
		return AuthenticationContext.getCurrentResource();
	}

	@Override
	public HttpServletRequest getCurrentRequest() {
		return AuthenticationContext.getCurrentRequest();
	}

	public <T extends AuthenticationContextPlugin> T getContextPlugin(Class<T> cls) {
		return getContext().getContextPlugin(cls);
	}
}
