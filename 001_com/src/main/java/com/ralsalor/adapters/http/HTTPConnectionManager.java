/*
 * Builds and holds one HTTP client for a single configured target host, created on the first
 * connection request rather than at construction. The setters fill configuration fields before
 * that happens, and the cookie policy and connection count refuse changes once the client exists.
 * lazyInit picks an SSL context, builds the client through HttpUtil and creates a shared context
 * that uses the configured server identities. openConnection hands out either that shared context
 * or a per-user context kept in the adapter session, and execute sends requests through the
 * client. destroy closes the client and clears the flag, so a later openConnection builds a new
 * one.
 */
package com.ralsalor.adapters.http;

import static com.ralsalor.core.auth.WLKeyStoreManager.WLKeystoreType.SSL_KEYSTORE;

import com.ralsalor.adapters.http.ssl.AliasKeyManager;
import com.ralsalor.adapters.http.ssl.DelegatingTrustManager;
import com.ralsalor.adapters.http.ssl.WebSphereSSLConfig;
import com.ralsalor.adapters.notp.http.schema.AuthenticationScheme;
import com.ralsalor.adapters.notp.http.schema.CookiePolicyType;
import com.ralsalor.adapters.notp.http.schema.SPNEGOAuthentication;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.util.HttpUtil;
import com.ralsalor.common.util.HttpsUtil;
import com.ralsalor.common.util.JNDIUtils;
import com.ralsalor.common.util.server.runtime.RuntimeDetector;
import com.ralsalor.core.Messages;
import com.ralsalor.core.auth.WLKeyStoreManager;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.integration.model.AdapterSessionContainer;
import com.ralsalor.integration.model.ConnectionManager;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.config.Lookup;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;

public class HTTPConnectionManager extends ConnectionManager {

	private static RalsalorServerLogger logger = new RalsalorServerLogger(
			HTTPConnectionManager.class,
			RalsalorLogger.MessagesBundles.CORE);

	/**
	 * Returns null until lazyInit has run; destroy closes this client but leaves the field set.
	 */
	public CloseableHttpClient getHttpClient() {
		return this.httpClient;
	}

	/**
	 * Holds the policy name produced by setCookiePolicy, passed to HttpUtil when the client is
	 * built; null if the setter was never called.
	 */
	private String cookiePolicy;
	private final int maxRedirects;
	/**
	 * Zero until setMaxConcurrentRequestsPerNode runs; passed to HttpUtil.preBuildHttpClient as
	 * its connection count.
	 */
	private int numConnections;
	private String sslCertificateAlias;
	private String sslCertificatePassword;

	protected final HttpHost target;
	/**
	 * Insertion-ordered map keyed by scheme name; lazyInit looks up the "negotiate" key to
	 * configure SPNEGO.
	 */
	protected Map<String, AuthenticationScheme> targetAuthPref = new LinkedHashMap<String, AuthenticationScheme>();
	private UserIdentity targetServerIdentity;

	protected HttpHost proxy;
	protected Map<String, AuthenticationScheme> proxyAuthPref = new LinkedHashMap<String, AuthenticationScheme>();
	private UserIdentity proxyServerIdentity;

	/**
	 * Set only at the end of lazyInit and reset by destroy.
	 */
	private boolean initialized;
	private CloseableHttpClient httpClient;
	private int connectionTimeoutInMilliseconds;
	private int socketTimeoutInMilliseconds;
	/**
	 * Context built from the configured server identities and shared by every connection not
	 * opened as the active user.
	 */
	private HttpClientContext serverContext;

	public HTTPConnectionManager(HttpHost target, int maxRedirects, String sslCertificateAlias, String sslCertificatePassword) {
		this.target = target;
		this.maxRedirects = maxRedirects;
		this.sslCertificateAlias = sslCertificateAlias;
		this.sslCertificatePassword = sslCertificatePassword;
	}

	/**
	 * Maps each enum value to a policy name string, with RFC_2109 and BEST_MATCH both becoming
	 * "best-match"; a null argument fails in the switch with a NullPointerException.
	 */
	public void setCookiePolicy(CookiePolicyType cookiePolicy) {
		assertNotInitialized();

		switch (cookiePolicy) {
		case IGNORE_COOKIES:
			this.cookiePolicy = "ignoreCookies";
			break;

		case NETSCAPE:
			this.cookiePolicy = "netscape";
			break;

		case RFC_2965:
			this.cookiePolicy = "standard";
			break;

		case RFC_2109:
		case BEST_MATCH:
			this.cookiePolicy = "best-match";
			break;

		case BROWSER_COMPATIBILITY:
			this.cookiePolicy = "compatibility";
			break;
            default:
                throw new IllegalArgumentException("Unsupported cookie policy "  + cookiePolicy);
		}
	}

	@Override
	public void setMaxConcurrentRequestsPerNode(int maxConcurrentRequestsPerNode) {
		assertNotInitialized();

		// Keeps a local copy because the client builder reads numConnections rather than the
		// superclass value.
		super.setMaxConcurrentRequestsPerNode(maxConcurrentRequestsPerNode);
		this.numConnections = maxConcurrentRequestsPerNode;
	}

	public void setTargetAuthentication(Map<String, AuthenticationScheme> conf, UserIdentity serverIdentity) {
		this.targetAuthPref = conf;
		this.targetServerIdentity = serverIdentity;
	}

	public void setProxy(HttpHost proxy, Map<String, AuthenticationScheme> conf, UserIdentity serverIdentity) {
		this.proxy = proxy;
		this.proxyAuthPref = conf;
		this.proxyServerIdentity = serverIdentity;
	}

	/**
	 * Synchronized so that concurrent first calls build the client and server context only once.
	 */
	protected synchronized void lazyInit() {

        if (initialized) {
            return;
        }

        SSLContext sslcontext = null;
        RalsalorConfiguration conf = RalsalorConfiguration.getInstance();
		String wasSSL = JNDIUtils.globalScopeLookup("ssl.websphere.config");
		// A missing or empty JNDI value counts as "false".
		if (wasSSL == null || wasSSL.isEmpty()) {
			wasSSL = "false";
		}
		// The flag is compared case-insensitively, so "TRUE" also selects WebSphere SSL, but only
		// when the runtime is detected as WebSphere.
		if (RuntimeDetector.isWAS(conf.getContextPath()) && "true".equals(wasSSL.toLowerCase())){
			logger.debug("lazyInit","WebSphere SSL config");
	        sslcontext = WebSphereSSLConfig.getSSLContext(target.getHostName(), target.getPort());
	        // Without a context the client cannot be built, so this case fails hard instead of
	        // falling back to initSsl.
	        if (sslcontext==null){
	        	logger.error("lazyInit",Messages.logger.sslContextFailed);
	        	throw new RuntimeException(logger.getFormatter().format(Messages.logger.sslContextFailed));
	        }
		} else {
			// May return null when no SSL keystore is configured; that null is passed on to
			// preBuildHttpClient unchanged.
			sslcontext = initSsl();
		}

		HttpClientBuilder clientBuilder = HttpUtil.preBuildHttpClient(numConnections, cookiePolicy, true, connectionTimeoutInMilliseconds, socketTimeoutInMilliseconds, this.target.getHostName(),this.target.getPort(), sslcontext);

        //Required to set the strip port property on SPNegoSchemeFactory object
        SPNEGOAuthentication spnegoConf = (SPNEGOAuthentication) targetAuthPref.get("negotiate");
        // The cast depends on the policy processor putting only SPNEGOAuthentication values under
        // "negotiate"; when present, the default registry holds just this scheme.
        if(spnegoConf != null) {
        	SPNegoSchemeFactory nsf = new SPNegoSchemeFactory(spnegoConf.isStripPortOffServiceName());
            Lookup<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create().register("negotiate", nsf).build();
            clientBuilder.setDefaultAuthSchemeRegistry(authSchemeRegistry);
        }

        // The flag is set after the client and context exist, so an exception earlier leaves
        // initialized false and the next call tries again.
        this.httpClient = clientBuilder.build();
		this.serverContext = new HttpClientContext(this, this.target, targetAuthPref, targetServerIdentity, proxy, proxyAuthPref, proxyServerIdentity);
		this.initialized = true;
	}

	/**
	 * Builds a context that trusts the SSL keystore through DelegatingTrustManager and adds a
	 * client key only when alias and password are set; checked keystore errors become
	 * RuntimeExceptions naming the keystore path or type.
	 */
	private SSLContext initSsl() {
		WLKeyStoreManager wlKeyStoreManager = (WLKeyStoreManager) RssBrokerUtils.getBeanFactory().getBean("keyStoreManager");
        if(wlKeyStoreManager.isKeystoreConfigured(SSL_KEYSTORE)){
			KeyStore keyStore;
			try {
				keyStore = wlKeyStoreManager.getKeyStore(SSL_KEYSTORE);
				TrustManager tm = new DelegatingTrustManager(keyStore);
				AliasKeyManager km[] = null;

				// The client certificate alias is optional; a key manager is only used when alias and password are given
				if (StringUtils.isNotBlank(sslCertificateAlias) && StringUtils.isNotBlank(sslCertificatePassword) &&
						keyStore != null){
					km = new AliasKeyManager[] {
							new AliasKeyManager(keyStore, sslCertificateAlias, sslCertificatePassword)};
				}
				// km stays null when no client certificate is configured.
				SSLContext sslContext = HttpsUtil.createNormalSSLContext(km, new TrustManager[] {tm}, null);
				return sslContext;
			} catch (UnrecoverableKeyException e) {
				throw new RuntimeException(logger.getFormatter().format(Messages.logger.ssl_key,wlKeyStoreManager.getPath(SSL_KEYSTORE),wlKeyStoreManager.getType(SSL_KEYSTORE)));
			} catch (KeyStoreException e) {
				throw new RuntimeException(logger.getFormatter().format(Messages.logger.ssl_keystore,wlKeyStoreManager.getPath(SSL_KEYSTORE)));
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(logger.getFormatter().format(Messages.logger.ssl_algo));
			}
		}
        // Reached only when no SSL keystore is configured.
        return null;
	}

	private void assertNotInitialized() {
		if (this.initialized) {
			throw new IllegalStateException("Cannot update the manager after initialization");
		}
	}

	@Override
	protected Object openConnection(boolean connectAsActiveUser) {
		// Ensures httpClient and serverContext exist before a context is returned.
		lazyInit();

		HttpClientContext context;

		if (connectAsActiveUser) {
			final UserIdentity activeUser = RssBrokerUtils.getUserRealmIdentity();

			// One context is cached per adapter name and login module in the session and created
			// through the PrivilegedAction only on first use; a null active user gives a null
			// login module key.
			context = AdapterSessionContainer.getSession().getOrCreateAdapterState(this.adapterName, activeUser != null ? activeUser.loginModule : null, HttpClientContext.class,
					new PrivilegedAction<HttpClientContext>() {
						@Override
						public HttpClientContext run() {
							// The active user serves as both the target and the proxy identity.
							return new HttpClientContext(HTTPConnectionManager.this, HTTPConnectionManager.this.target, targetAuthPref, activeUser, proxy, proxyAuthPref, activeUser);
						}
					});

		} else {
			// Every request not made as the active user shares this single context.
			context = this.serverContext;
		}

		return context;
	}

	/**
	 * Contexts are reused from the session or the shared field, so nothing is released per call.
	 */
	@Override
	protected void closeConnection(Object connection, boolean connectAsActiveUser) {
		// Nothing to do
	}

	/*package*/ HttpResponse execute(HttpRequest request, HttpContext context) {
		// httpClient is set only by lazyInit, so openConnection must have run first; IOException
		// is rethrown unchecked with its cause kept.
		try {
			return httpClient.execute(target, request, context);
		} catch (IOException e) {
			throw new RuntimeException("Http request failed: " + e, e);
		}
	}

	@Override
	public void destroy() {
		super.destroy();

		// Closing only when initialized avoids touching a client that was never built.
		if (this.initialized) {
			HttpClientUtils.closeQuietly(this.httpClient);
			this.initialized = false;
		}
	}

	@Override
	public List<ConnectivityEntry> getConnectivityDetails() {
		List<ConnectivityEntry> connectivity = new ArrayList<ConnectionManager.ConnectivityEntry>();

		connectivity.add(new ConnectivityEntry("Type:", "HTTP"));
		connectivity.add(new ConnectivityEntry("Domain:", this.target.getHostName()));
		connectivity.add(new ConnectivityEntry("Protocol:", this.target.getSchemeName()));
		// The port is -1 when the policy gave none.
		connectivity.add(new ConnectivityEntry("Port:", Integer.toString(this.target.getPort())));

		boolean useProxy = this.proxy != null;
		connectivity.add(new ConnectivityEntry("Use Proxy:", Boolean.toString(useProxy)));

		// Proxy rows are added only when a proxy was set.
		if (useProxy) {
			connectivity.add(new ConnectivityEntry("Proxy Domain:", this.proxy.getHostName()));
			connectivity.add(new ConnectivityEntry("Proxy Protocol:", this.proxy.getSchemeName()));
			connectivity.add(new ConnectivityEntry("Proxy Port:", Integer.toString(this.proxy.getPort())));
		}

		return connectivity;
	}

	@Override
	public boolean equals(Object other) {
		if (other == this) return true;

		if (other instanceof HTTPConnectionManager) {
			// Only target, cookie policy, redirect limit and connection count are compared;
			// authentication, proxy, timeouts and SSL settings are ignored, and hashCode uses the
			// same four fields so the two stay consistent.
			Object[] thisState = { target, cookiePolicy, maxRedirects, numConnections };

			HTTPConnectionManager that = (HTTPConnectionManager) other;
			Object[] thatState = { that.target, that.cookiePolicy, that.maxRedirects, that.numConnections };

			return Arrays.equals(thisState, thatState);
		}

		return false;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] { target, cookiePolicy, maxRedirects, numConnections });
	}

	public int getMaxRedirects() {
		return this.maxRedirects;
	}

	/**
	 * No initialization check; both values stay zero until set.
	 */
	public void setTimeOuts(int connectionTimeoutInMilliseconds, int socketTimeoutInMilliseconds) {
		this.connectionTimeoutInMilliseconds = connectionTimeoutInMilliseconds;
		this.socketTimeoutInMilliseconds = socketTimeoutInMilliseconds;
	}
	
	public int getConnectionTimeoutInMilliseconds() {
		return connectionTimeoutInMilliseconds;
	}

	public int getSocketTimeoutInMilliseconds() {
		return socketTimeoutInMilliseconds;
	}

	public String getCookiePolicy() {
		return cookiePolicy;
	}

}
