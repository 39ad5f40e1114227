/*
 * Turns a backend connection policy of the Netweaver Gateway type into a configured
 * NWGatewayConnectionManager. getConnectionPolicy validates the policy and builds the target host.
 * It then applies target authentication, an optional proxy, cookie policy, SAP client, service
 * root, concurrency limit and timeouts, with defaults for values that are missing. The two helpers
 * turn an authentication section into a name-keyed scheme map and a UserIdentity. Because the
 * manager is given a target, each HTTP-level setting made here is queued and applied only when the
 * manager first creates its inner HTTP manager.
 */
package com.ralsalor.adapters.nwgateway;

import com.ralsalor.adapters.http.HTTPConnectionPolicyProcessor;
import com.ralsalor.adapters.notp.http.schema.AuthenticationScheme;
import com.ralsalor.adapters.notp.http.schema.BasicAuthentication;
import com.ralsalor.adapters.notp.http.schema.CookiePolicyType;
import com.ralsalor.adapters.notp.http.schema.DigestAuthentication;
import com.ralsalor.adapters.notp.http.schema.HttpAuthenticationType;
import com.ralsalor.adapters.notp.http.schema.HttpProxyType;
import com.ralsalor.adapters.notp.http.schema.NTLMAuthentication;
import com.ralsalor.adapters.notp.http.schema.SPNEGOAuthentication;
import com.ralsalor.adapters.notp.nwgateway.schema.NWGatewayHTTPConnectionPolicyType;
import com.ralsalor.adapters.notp.nwgateway.schema.NWHttpAuthenticationType;
import com.ralsalor.adapters.notp.nwgateway.schema.NWServerIdentityType;
import com.ralsalor.adapters.notp.schema.BackendConnectionPolicy;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.integration.model.ConnectionManager;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;

public class NWGatewayHTTPConnectionPolicyProcessor extends HTTPConnectionPolicyProcessor {

  private final static String DEFAULT_PROTOCOL = "http";
	/**
	 * Used when the policy leaves the connection or socket timeout empty: 30000 ms, which is 30
	 * seconds each.
	 */
	private static final int DEFAULT_CONNECTION_TIMEOUT_IN_MILLISECONDS = 30000; 
	private static final int DEFAULT_SOCKET_TIMEOUT_IN_MILLISECONDS = 30000; 
	/**
	 * Cookie policy applied when the policy's own cookie policy is null.
	 */
	CookiePolicyType defaultCookyPolicy = CookiePolicyType.IGNORE_COOKIES;

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(
			NWGatewayHTTPConnectionPolicyProcessor.class,
			RalsalorLogger.MessagesBundles.CORE);

  @Override
  public ConnectionManager getConnectionPolicy(BackendConnectionPolicy connectionPolicy) {

    // Any other policy type is rejected with a RuntimeException that names the actual class.
    if (!(connectionPolicy instanceof NWGatewayHTTPConnectionPolicyType)) {
      throw new RuntimeException("Invalid BackendConnectionPolicy. Expected NWGatewayHTTPConnectionPolicyType, found "
          + connectionPolicy.getClass().getName());
    }

    NWGatewayHTTPConnectionPolicyType policy = (NWGatewayHTTPConnectionPolicyType) connectionPolicy;
    
    String serviceUrl = policy.getServiceRootUrl();
    String port = policy.getPort();
    String procotol = policy.getProtocol();
    String domain = policy.getDomain();
    // Default SAP client. It is replaced by the server identity's client whenever an identity is
    // configured, even if that client value is null.
    String sapClient = "001";

    if (policy.getAuthentication() != null && policy.getAuthentication().getServerIdentity() != null) {
      sapClient = policy.getAuthentication().getServerIdentity().getClient();
      policy.getAuthentication().getServerIdentity().getUsername();
      policy.getAuthentication().getServerIdentity().getPassword();
    }
    
    String sslCertAlias = policy.getSslCertificateAlias();
    String sslCertPw = policy.getSslCertificatePassword();
    
    HttpProxyType proxy = policy.getProxy();

    // All three host parts must be non-empty before parseHost builds the target.
    if (port.isEmpty() || procotol.isEmpty() || domain.isEmpty()) {
      throw new RuntimeException("Invalid Settings for GatewayHost. Provide host, password and protocol ");
    }

    HttpHost target = parseHost(procotol, domain, port);

    // The host is fixed here, while serviceRootUrl is set further down through the setter, which
    // also adds a leading slash.
    NWGatewayConnectionManager cm = new NWGatewayConnectionManager(target, policy.getMaxRedirects(), sslCertAlias, sslCertPw);

    NWHttpAuthenticationType targetAuthentication = policy.getAuthentication();

    // Uses the configured schemes plus the resolved identity. With no authentication section, only
    // Basic is offered, and no identity is passed.
    if (targetAuthentication != null) {
      LinkedHashMap<String, AuthenticationScheme> authSchemes = getAuthenticationSchemes(targetAuthentication);
      UserIdentity serverIdentity = getServerIdentity(targetAuthentication);
      // A missing identity, or one without a name, is passed as null, so no credentials are sent.
      if (serverIdentity == null || serverIdentity.getName() == null) {
        cm.setTargetAuthentication(authSchemes, null);
      } else {
        cm.setTargetAuthentication(authSchemes, serverIdentity);
      }
    } else {
      LinkedHashMap<String, AuthenticationScheme> authSchemes = new LinkedHashMap<String, AuthenticationScheme>();
      authSchemes.put("Basic", new BasicAuthentication());
      cm.setTargetAuthentication(authSchemes, null);
    }

    // The proxy's auth schemes and identity stay null when the proxy has no authentication
    // section.
    if (proxy != null) {
      
      HttpHost proxyHost = parseHost(proxy.getProtocol(), proxy.getDomain(),proxy.getPort());
      HttpAuthenticationType proxyAuthentication = proxy.getAuthentication();
			LinkedHashMap<String, AuthenticationScheme> proxyAuthSchemes = (proxyAuthentication == null) ? null
					: getAuthenticationSchemes(proxyAuthentication);
			UserIdentity proxyServerIdentity = (proxyAuthentication == null) ? null
					: getServerIdentity(proxyAuthentication);
      cm.setProxy(proxyHost, proxyAuthSchemes, proxyServerIdentity);
    }

    cm.setCookiePolicy(null != policy.getCookiePolicy() ? policy.getCookiePolicy() : defaultCookyPolicy);
    cm.setSapSystemClient(sapClient);
    String serviceRootUrl = serviceUrl;
    cm.setServiceRootUrl(serviceRootUrl);

    // The default is 50 concurrent requests per node. A configured value is first resolved by
    // parseStringValue and must then parse as an int, otherwise NumberFormatException propagates.
    int maxConcurrentRequestsPerNode = Integer.parseInt("50");
    String maxConcurrentConnectionsPerNode = policy.getMaxConcurrentConnectionsPerNode();

    if (!StringUtils.isEmpty(maxConcurrentConnectionsPerNode)) {
      maxConcurrentRequestsPerNode =
          Integer.parseInt(RalsalorConfiguration.getInstance().parseStringValue(maxConcurrentConnectionsPerNode));
    }

    cm.setMaxConcurrentRequestsPerNode(maxConcurrentRequestsPerNode);
    
    // Each timeout falls back to its 30000 ms default when empty. Otherwise it is resolved and
    // parsed like the concurrency limit, so "45000" gives 45000 ms.
    int connectionTimeoutInMilliseconds = DEFAULT_CONNECTION_TIMEOUT_IN_MILLISECONDS;
		String strConnectionTimeoutInMilliseconds = policy.getConnectionTimeoutInMilliseconds();
		if (!StringUtils.isEmpty(strConnectionTimeoutInMilliseconds)) {
			connectionTimeoutInMilliseconds = Integer
					.parseInt(RalsalorConfiguration.getInstance().parseStringValue(strConnectionTimeoutInMilliseconds));
		}

    int socketTimeoutInMilliseconds = DEFAULT_SOCKET_TIMEOUT_IN_MILLISECONDS;
    String strSocketTimeoutInMilliseconds = policy.getSocketTimeoutInMilliseconds();
		if (!StringUtils.isEmpty(strSocketTimeoutInMilliseconds)) {
			socketTimeoutInMilliseconds = Integer
					.parseInt(RalsalorConfiguration.getInstance().parseStringValue(strSocketTimeoutInMilliseconds));
		}

    cm.setTimeOuts(connectionTimeoutInMilliseconds, socketTimeoutInMilliseconds);

    return cm;
    
  }

  /**
	 * Get the server identity from the server config.
	 * 
	 * @param authentication configuration settings
	 * 
	 * @return server identity
	 */
  protected UserIdentity getServerIdentity(NWHttpAuthenticationType authentication) {
		// Returns null when no server identity is configured. Otherwise the username and password
		// go through resolveValue and are placed in a UserIdentity with the fixed id
		// "configured-server-identity", the username given twice and two null arguments.
		UserIdentity serverIdentity;
		NWServerIdentityType identityType = authentication.getServerIdentity();
    if (identityType == null) {
			serverIdentity = null;
		} else {
			String username = resolveValue(identityType.getUsername());
			String password = resolveValue(identityType.getPassword());
			serverIdentity = new UserIdentity("configured-server-identity", username, username, null, null, password);
		}
		return serverIdentity;
	}

	/**
	 * Get the LinkedHashMap of authentication schemes from the server config.
	 * 
	 * @param authentication  configuration settings
	 * 
	 * @return LinkedHashMap of authentication schemes
	 */
	protected LinkedHashMap<String, AuthenticationScheme> getAuthenticationSchemes(NWHttpAuthenticationType authentication) {
	  
		// Keys are scheme names in list order, and an empty list gives an empty map. A second
		// scheme of the same type replaces the first value but keeps the key's original position.
		LinkedHashMap<String, AuthenticationScheme> authenticationSchemes = new LinkedHashMap<String, AuthenticationScheme>();
		List<AuthenticationScheme> list = authentication.getBasicOrDigestOrNtlm();

		for (AuthenticationScheme scheme : list) {
			String schemeName;
			
			// The keys are "Basic", "Digest", "NTLM" and lowercase "negotiate" for SPNEGO; any
			// other scheme type aborts with a RuntimeException.
			if (scheme instanceof BasicAuthentication) {
				schemeName = "Basic";
			} else if (scheme instanceof DigestAuthentication) {
				schemeName = "Digest";
			} else if (scheme instanceof NTLMAuthentication) {
				schemeName = "NTLM";
				NTLMAuthentication ntlmScheme = (NTLMAuthentication) scheme; 
				// Resolves the workstation in place, so the NTLM object inside the policy is
				// itself changed.
				ntlmScheme.setWorkstation(resolveValue((ntlmScheme.getWorkstation())));
			} else if (scheme instanceof SPNEGOAuthentication) {
				schemeName = "negotiate";
			} else {
				throw new RuntimeException("Unsupported HTTP authentication type: " + scheme.getClass());
			}
			authenticationSchemes.put(schemeName, scheme);
		}
		
		return authenticationSchemes;
	}
}
