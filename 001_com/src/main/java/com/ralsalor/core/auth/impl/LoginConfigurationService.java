/*
 * Declares the lookups that the authentication code makes over the parsed configuration. They
 * cover realm options and login modules, static resources, per-module auditing and expiration,
 * named and default security tests, and the mapping from single sign-on modules to device modules.
 */
package com.ralsalor.core.auth.impl;

import com.ralsalor.core.auth.api.ProtectedResource;

import java.util.List;
import java.util.Map;

/**
 * The realms, login modules, security tests and static resources of the authentication
 * configuration.
 */
public interface LoginConfigurationService {

	Map<String, String> getRealmParametersFor(String realmName, String resourceName);

	String getLoginModuleName(String realmName);

	List<ProtectedResource> getStaticResources();

	boolean isAuditingRequired(String loginModuleName);

	long getExpirationInSeconds(String loginModuleName);

	SecurityTestArray getSecurityTest(String securityTestName);

	SecurityTestArray getDefaultWebConfiguration();

	SecurityTestArray getDefaultMobileConfiguration();

	@Deprecated
	SecurityTestArray getDefaultMobileConfiguration4Android_IOS();

	SecurityTestArray getDefaultMobileStrongConfiguration();

	SecurityTestArray getDefaultDesktopWindows8Configuration();

	boolean includesAuthenticityTest(String securityTestSuite);

	/**
	 * Takes a single sign-on login module name and gives the device login module that its single
	 * sign-on follows.
	 */
	String getDeviceLoginModuleForSso(String ssoLoginModule);

	boolean isUserRealm(String realmName);

	boolean isDefaultRealm(String realmName);

	List<String> getRealmsOfLoginModule(String loginModuleName);
}
