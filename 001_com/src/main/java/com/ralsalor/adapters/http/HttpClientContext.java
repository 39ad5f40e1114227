package com.ralsalor.adapters.http;

import com.ralsalor.adapters.notp.http.schema.AuthenticationScheme;
import com.ralsalor.adapters.notp.http.schema.NTLMAuthentication;
import com.ralsalor.server.auth.api.UserIdentity;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * The connection of an HTTP adapter for one identity: the requests sent through it share its
 * cookies, and sign in to the backend and to the proxy with the configured schemes, in their
 * order, as its identities. The client itself is the connection manager's.
 */
public class HttpClientContext {

	private final HTTPConnectionManager connectionManager;
	private final HttpHost target;
	private final Map<String, AuthenticationScheme> targetAuthPref;
	private final UserIdentity targetIdentity;
	private final HttpHost proxy;
	private final Map<String, AuthenticationScheme> proxyAuthPref;
	private final UserIdentity proxyIdentity;
	private final BasicCookieStore cookieStore = new BasicCookieStore();

	public HttpClientContext(HTTPConnectionManager connectionManager, HttpHost target, Map<String, AuthenticationScheme> targetAuthPref,
			UserIdentity targetIdentity, HttpHost proxy, Map<String, AuthenticationScheme> proxyAuthPref, UserIdentity proxyIdentity) {
		this.connectionManager = connectionManager;
		this.target = target;
		this.targetAuthPref = targetAuthPref;
		this.targetIdentity = targetIdentity;
		this.proxy = proxy;
		this.proxyAuthPref = proxyAuthPref;
		this.proxyIdentity = proxyIdentity;
	}

	public HTTPConnectionManager getAdapterConnManager() {
		return connectionManager;
	}

	/**
	 * A cookie without a domain is the backend's.
	 */
	public void addCookies(List<BasicClientCookie> cookies) {
		for (BasicClientCookie cookie : cookies) {
			if (cookie.getDomain() == null) {
				cookie.setDomain(target.getHostName());
			}
			cookieStore.addCookie(cookie);
		}
	}

	/**
	 * Signs in as the context's own identity; an I/O failure is thrown unchecked, as its callers
	 * catch none.
	 */
	public HttpResponse execute(HttpRequestBase request) {
		try {
			return executeAs(request, targetIdentity);
		} catch (IOException e) {
			throw new RuntimeException("Failed to execute HTTP request " + request.getRequestLine() + ": " + e, e);
		}
	}

	/**
	 * Signs in to the backend as the given identity instead of the context's own.
	 */
	public HttpResponse executeAs(HttpRequestBase request, UserIdentity identity) throws IOException {
		CredentialsProvider credentials = new BasicCredentialsProvider();
		AuthCache preemptive = new BasicAuthCache();
		RequestConfig.Builder config = RequestConfig.copy(request.getConfig() != null ? request.getConfig() : RequestConfig.DEFAULT)
				.setCookieSpec(connectionManager.getCookiePolicy()).setMaxRedirects(connectionManager.getMaxRedirects())
				.setRedirectsEnabled(connectionManager.getMaxRedirects() > 0)
				.setTargetPreferredAuthSchemes(addCredentials(credentials, preemptive, target, targetAuthPref, identity));
		if (proxy != null) {
			config.setProxy(proxy).setProxyPreferredAuthSchemes(addCredentials(credentials, preemptive, proxy, proxyAuthPref, proxyIdentity));
		}
		request.setConfig(config.build());
		org.apache.http.client.protocol.HttpClientContext context = org.apache.http.client.protocol.HttpClientContext.create();
		context.setCookieStore(cookieStore);
		context.setCredentialsProvider(credentials);
		context.setAuthCache(preemptive);
		return connectionManager.execute(request, context);
	}

	/**
	 * Gives the identity's name and password (its credentials) to each scheme of the host, and
	 * returns the scheme names in order of preference. Basic authentication is sent with the first
	 * request, so that a request whose body can be read only once needs no second try.
	 */
	private static List<String> addCredentials(CredentialsProvider provider, AuthCache preemptive, HttpHost host, Map<String, AuthenticationScheme> authPref, UserIdentity identity) {
		List<String> schemes = new ArrayList<String>();
		if (authPref == null) {
			return schemes;
		}
		String user = identity == null ? null : identity.getName();
		String password = identity == null || identity.getCredentials() == null ? null : identity.getCredentials().toString();
		for (Map.Entry<String, AuthenticationScheme> scheme : authPref.entrySet()) {
			schemes.add(scheme.getKey());
			Credentials credentials = null;
			if (scheme.getValue() instanceof NTLMAuthentication) {
				if (user != null) {
					int slash = user.indexOf('\\');
					credentials = new NTCredentials(user.substring(slash + 1), password, ((NTLMAuthentication) scheme.getValue()).getWorkstation(),
							slash < 0 ? null : user.substring(0, slash));
				}
			} else if ("negotiate".equals(scheme.getKey())) {
				credentials = new Credentials() {
					public Principal getUserPrincipal() {
						return null;
					}

					public String getPassword() {
						return null;
					}
				};
			} else if (user != null) {
				credentials = new UsernamePasswordCredentials(user, password);
				if ("basic".equalsIgnoreCase(scheme.getKey())) {
					preemptive.put(host, new BasicScheme());
				}
			}
			if (credentials != null) {
				provider.setCredentials(new AuthScope(host.getHostName(), host.getPort(), AuthScope.ANY_REALM, scheme.getKey()), credentials);
			}
		}
		return schemes;
	}
}
