/*
 * Turns an HTTP backend connection policy into a configured HTTPConnectionManager. String settings
 * go through resolveValue, which passes them to RalsalorConfiguration.parseStringValue before any
 * parsing. The manager receives the target host, redirect limit, SSL alias and password, cookie
 * policy, connection count and timeouts, then target authentication and proxy settings when they
 * are present. Authentication schemes are gathered into an insertion-ordered map keyed by scheme
 * name, the keys the manager later looks up.
 */
package com.ralsalor.adapters.http;

import com.ralsalor.adapters.notp.http.schema.AuthenticationScheme;
import com.ralsalor.adapters.notp.http.schema.BasicAuthentication;
import com.ralsalor.adapters.notp.http.schema.DigestAuthentication;
import com.ralsalor.adapters.notp.http.schema.HTTPConnectionPolicyType;
import com.ralsalor.adapters.notp.http.schema.HttpAuthenticationType;
import com.ralsalor.adapters.notp.http.schema.HttpProxyType;
import com.ralsalor.adapters.notp.http.schema.NTLMAuthentication;
import com.ralsalor.adapters.notp.http.schema.SPNEGOAuthentication;
import com.ralsalor.adapters.notp.http.schema.ServerIdentityType;
import com.ralsalor.adapters.notp.schema.BackendConnectionPolicy;
import com.ralsalor.integration.model.ConnectionManager;
import com.ralsalor.integration.processors.ConnectionPolicyProcessor;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;

public class HTTPConnectionPolicyProcessor implements ConnectionPolicyProcessor {

	private static final String DEFAULT_PROTOCOL = "http";
	/**
	 * 30 * 1000 gives 30000 ms for both default timeouts.
	 */
	private static final int DEFAULT_CONNECTION_TIMEOUT_IN_MILLISECONDS = 30 * 1000;
	private static final int DEFAULT_SOCKET_TIMEOUT_IN_MILLISECONDS = 30 * 1000;

	@Override
	public ConnectionManager getConnectionPolicy(BackendConnectionPolicy connectionPolicy) {

		// A null policy also ends here, with a NullPointerException while the message is built.
		if (!(connectionPolicy instanceof HTTPConnectionPolicyType))
			throw new RuntimeException("Invalid BackendConnectionPolicy. Expected " + HTTPConnectionPolicyType.class.getSimpleName() + ", found " + connectionPolicy.getClass().getName());

		HTTPConnectionPolicyType policy = (HTTPConnectionPolicyType) connectionPolicy;

		HttpHost target = parseHost(policy.getProtocol(), policy.getDomain(), policy.getPort());
		String sslCertificateAlias = policy.getSslCertificateAlias();
		String sslCertificatePassword = policy.getSslCertificatePassword();

		// Alias and password are resolved, but a null stays null, which leaves the client
		// certificate unused.
		HTTPConnectionManager manager = new HTTPConnectionManager(target, policy.getMaxRedirects(), resolveValue(sslCertificateAlias), resolveValue(sslCertificatePassword));
		manager.setCookiePolicy(policy.getCookiePolicy());

		// Default of 50 connections per node when the policy gives none.
		int maxConnections = Integer.parseInt("50");
		String maxConnectionsPerNode = policy.getMaxConcurrentConnectionsPerNode();

		// Only null or "" fall back to the default; a value such as "100" resolves and parses to
		// 100, while a non-numeric value throws NumberFormatException.
		if (!StringUtils.isEmpty(maxConnectionsPerNode)) {
			maxConnections = Integer.parseInt(RalsalorConfiguration.getInstance().parseStringValue(maxConnectionsPerNode));
		}

		manager.setMaxConcurrentRequestsPerNode(maxConnections);
		
		int connTimeout = DEFAULT_CONNECTION_TIMEOUT_IN_MILLISECONDS;
		String connectionTimeoutInMilliseconds = policy.getConnectionTimeoutInMilliseconds();

		if (!StringUtils.isEmpty(connectionTimeoutInMilliseconds)) {
			connTimeout = Integer.parseInt(RalsalorConfiguration.getInstance().parseStringValue(connectionTimeoutInMilliseconds));
		}
		
		int soTimeout = DEFAULT_SOCKET_TIMEOUT_IN_MILLISECONDS;
		String socketTimeoutInMilliseconds = policy.getSocketTimeoutInMilliseconds();

		if (!StringUtils.isEmpty(socketTimeoutInMilliseconds)) {
			soTimeout = Integer.parseInt(RalsalorConfiguration.getInstance().parseStringValue(socketTimeoutInMilliseconds));
		}

		manager.setTimeOuts(connTimeout, soTimeout);

		HttpAuthenticationType targetAuth = policy.getAuthentication();
		// Without an authentication element the manager keeps its empty scheme map and a null
		// server identity.
		if (targetAuth != null) {
			LinkedHashMap<String, AuthenticationScheme> authSchemes = getAuthenticationSchemes(targetAuth);
			UserIdentity serverIdentity = getServerIdentity(targetAuth);
			manager.setTargetAuthentication(authSchemes, serverIdentity);
		}

		HttpProxyType proxy = policy.getProxy();
		if (proxy != null) {
			HttpHost proxyHost = parseHost(proxy.getProtocol(), proxy.getDomain(), proxy.getPort());
			HttpAuthenticationType proxyAuth = proxy.getAuthentication();
			// A proxy without authentication gets a null scheme map and a null identity.
			LinkedHashMap<String, AuthenticationScheme> authSchemes = proxyAuth == null ? null : getAuthenticationSchemes(proxyAuth);
			UserIdentity serverIdentity = proxyAuth == null ? null : getServerIdentity(proxyAuth);
			manager.setProxy(proxyHost, authSchemes, serverIdentity);
		}

		return manager;
	}

	/**
	 * Blank protocol defaults to "http" (a non-blank one is kept untrimmed), and a missing port
	 * becomes -1, so protocol " ", domain "host", port "8443" gives HttpHost("host", 8443,
	 * "http").
	 */
	protected HttpHost parseHost(String protocol, String domain, String portStr) {

		protocol = (protocol == null || protocol.trim().isEmpty() ? DEFAULT_PROTOCOL : protocol);
		protocol = resolveValue(protocol);

		int port = -1;
		if (portStr != null) {
			try {
				port = Integer.valueOf(resolveValue(portStr)).intValue();
			} catch (NumberFormatException e) {
				// Covers both an unparsable port and one that resolves to null.
				throw new RuntimeException("Element <port> must be a number.");
			}
		}
		
		domain = resolveValue(domain);

		return new HttpHost(domain, port, protocol);
	}

	protected UserIdentity getServerIdentity(HttpAuthenticationType authentication) {

		UserIdentity serverIdentity;
		ServerIdentityType identityType = authentication.getServerIdentity();

		if (identityType == null) {
			serverIdentity = null;
		} else {
			String username = resolveValue(identityType.getUsername());
			String password = resolveValue(identityType.getPassword());
			// The username fills two constructor arguments, and the login module label marks the
			// identity as configured.
			serverIdentity = new UserIdentity("configured-server-identity", username, username, null, null, password);
		}

		return serverIdentity;
	}

	/**
	 * Preserves the configured order; a second scheme of the same type replaces the first value
	 * but keeps its position in the map.
	 */
	protected LinkedHashMap<String, AuthenticationScheme> getAuthenticationSchemes(HttpAuthenticationType authentication) {

		LinkedHashMap<String, AuthenticationScheme> authenticationSchemes = new LinkedHashMap<String, AuthenticationScheme>();

		List<AuthenticationScheme> list = authentication.getBasicOrDigestOrNtlm();
		for (AuthenticationScheme scheme : list)
		{
			String schemeName;
			if (scheme instanceof BasicAuthentication) {
				schemeName = "Basic";

			} else if (scheme instanceof DigestAuthentication) {
				schemeName = "Digest";

			} else if (scheme instanceof NTLMAuthentication) {
				schemeName = "NTLM";

				NTLMAuthentication ntlmScheme = (NTLMAuthentication) scheme;
				// Resolves the workstation in place, changing the schema object itself.
				ntlmScheme.setWorkstation(resolveValue(ntlmScheme.getWorkstation()));
			} else if (scheme instanceof SPNEGOAuthentication) {
				schemeName = "negotiate";
			} else {
			    throw new RuntimeException("Unsupported HTTP authentication type: " + scheme.getClass());
			}

			authenticationSchemes.put(schemeName, scheme);
		}

		return authenticationSchemes;
	}

    /**
     * Null passes through untouched instead of going to parseStringValue.
     */
    protected String resolveValue(String value) {
        return value == null
                ? null
                : RalsalorConfiguration
                        .getInstance()
                        .parseStringValue(value);
    }
}
