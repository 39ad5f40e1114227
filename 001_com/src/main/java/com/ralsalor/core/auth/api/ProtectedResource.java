package com.ralsalor.core.auth.api;

import com.ralsalor.core.auth.impl.LoginConfigurationService;
import com.ralsalor.core.auth.impl.SecurityEntry;
import com.ralsalor.core.auth.impl.SecurityTestArray;
import com.ralsalor.core.util.Services;
import com.ralsalor.gadgets.bean.AuthenticityMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * A resource protected by a security test: its realms are run in the order of their steps. A
 * static resource is defined in the authentication configuration by URL patterns; a dynamic one is
 * built for an application environment, an adapter procedure or an OAuth scope.
 */
public class ProtectedResource implements Serializable, Cloneable {

	private static final long serialVersionUID = -8237946021540542931L;

	public enum Type {
		WEB, MOBILE, MOBILE_STRONG, DESKTOP_WINDOWS8
	}

	private final String resourceId;
	private final String version;
	private final String[] urlPatterns;
	private final SecurityTestArray securityTest;
	private final String invalidReason;
	private AuthenticityMode authenticityMode = AuthenticityMode.DISABLED;

	private ProtectedResource(String resourceId, String version, String urlPatterns, SecurityTestArray securityTest, String invalidReason) {
		this.resourceId = resourceId;
		this.version = version;
		this.urlPatterns = urlPatterns == null ? new String[0] : urlPatterns.trim().split("\\s*[;,]\\s*");
		this.securityTest = securityTest;
		this.invalidReason = invalidReason;
	}

	/**
	 * A resource of the authentication configuration. Its security test must be defined already.
	 */
	public static ProtectedResource createStaticProtectedResource(String resourceId, String securityTestName, String urlPatterns,
			LoginConfigurationService loginConfigurationService) {
		SecurityTestArray test = loginConfigurationService.getSecurityTest(securityTestName);
		if (test == null)
			throw new RuntimeException("The security test '" + securityTestName + "' of the resource '" + resourceId
					+ "' is not defined in authenticationConfig.xml.");
		return new ProtectedResource(resourceId, null, urlPatterns, test, null);
	}

	public static ProtectedResource createDynamicProtectedResource(String resourceId, String securityTestName, String urlPattern, Type type) {
		return createDynamicProtectedResource(null, resourceId, securityTestName, urlPattern, type);
	}

	/**
	 * A resource of one version of an application environment. A security test that is not
	 * defined leaves the resource invalid, with the reason.
	 */
	public static ProtectedResource createDynamicProtectedResource(String version, String resourceId, String securityTestName,
			String urlPattern, Type type) {
		SecurityTestArray test = getSecurityTest(securityTestName, Services.getLoginService(), type);
		String invalidReason = test == null ? "The security test '" + securityTestName + "' is not defined in authenticationConfig.xml." : null;
		return new ProtectedResource(resourceId, version, urlPattern, test, invalidReason);
	}

	public static ProtectedResource createDynamicProtectedResource(String resourceId, SecurityTestArray securityTest) {
		return new ProtectedResource(resourceId, null, null, securityTest, null);
	}

	/**
	 * Without a name, the default security test of the environment type.
	 */
	public static SecurityTestArray getSecurityTest(String securityTestName, LoginConfigurationService loginConfigurationService, Type type) {
		if (securityTestName != null)
			return loginConfigurationService.getSecurityTest(securityTestName);
		switch (type) {
		case MOBILE:
			return loginConfigurationService.getDefaultMobileConfiguration();
		case MOBILE_STRONG:
			return loginConfigurationService.getDefaultMobileStrongConfiguration();
		case DESKTOP_WINDOWS8:
			return loginConfigurationService.getDefaultDesktopWindows8Configuration();
		default:
			return loginConfigurationService.getDefaultWebConfiguration();
		}
	}

	/**
	 * The realms grouped by step, in ascending step order; the realms of one step keep the order
	 * of the security test.
	 */
	public List<SecurityTestArray> getSecuritySteps() {
		TreeMap<Short, SecurityTestArray> steps = new TreeMap<Short, SecurityTestArray>();
		if (securityTest != null) {
			for (SecurityEntry entry : securityTest) {
				SecurityTestArray step = steps.get(entry.getStep());
				if (step == null) {
					step = new SecurityTestArray(securityTest.getName());
					steps.put(entry.getStep(), step);
				}
				step.add(entry);
			}
		}
		return new ArrayList<SecurityTestArray>(steps.values());
	}

	public SecurityTestArray getSecurityTest() {
		return securityTest;
	}

	public SecurityEntry getUserRealm() {
		return findEntry(SecurityEntry.SecurityType.USER_AUTH);
	}

	public SecurityEntry getDeviceRealm() {
		return findEntry(SecurityEntry.SecurityType.DEVICE_AUTH);
	}

	private SecurityEntry findEntry(SecurityEntry.SecurityType type) {
		if (securityTest != null) {
			for (SecurityEntry entry : securityTest) {
				if (entry.getType() == type)
					return entry;
			}
		}
		return null;
	}

	/**
	 * The entry of the named realm, or null.
	 */
	public SecurityEntry getRealm(String realmName) {
		if (securityTest != null) {
			for (SecurityEntry entry : securityTest) {
				if (realmName.equals(entry.getName()))
					return entry;
			}
		}
		return null;
	}

	public boolean hasRealm(String realmName) {
		return getRealm(realmName) != null;
	}

	/**
	 * A pattern ending in '*' matches every path that starts with the rest of it; any other
	 * pattern matches its path only. A resource with a version matches a request of that version,
	 * or of no version.
	 */
	public boolean matches(String path, String requestVersion) {
		if (version != null && requestVersion != null && !version.equals(requestVersion))
			return false;
		for (String pattern : urlPatterns) {
			if (pattern.endsWith("*") ? path.startsWith(pattern.substring(0, pattern.length() - 1)) : pattern.equals(path))
				return true;
		}
		return false;
	}

	public String getResourceId() {
		return resourceId;
	}

	public boolean isValid() {
		return invalidReason == null;
	}

	public String getInvalidReason() {
		return invalidReason;
	}

	public AuthenticityMode getAuthenticityMode() {
		return authenticityMode;
	}

	public void setAuthenticityMode(AuthenticityMode authenticityMode) {
		this.authenticityMode = authenticityMode;
	}

	@Override
	public ProtectedResource clone() {
		try {
			return (ProtectedResource) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return resourceId + " " + securityTest;
	}
}
