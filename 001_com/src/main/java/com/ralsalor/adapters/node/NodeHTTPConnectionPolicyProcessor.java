/*
 * Builds a NodeConnectionManager from a node HTTP connection policy, rejecting any other policy
 * type. It fills in defaults for the debug port, protocol, domain and connection count, then
 * passes the cookie, concurrency, target authentication and proxy settings to the manager. The
 * port is not set here, so the manager queues these settings until its HTTP connection manager is
 * built.
 */
package com.ralsalor.adapters.node;

import com.ralsalor.adapters.http.HTTPConnectionPolicyProcessor;
import com.ralsalor.adapters.notp.http.schema.AuthenticationScheme;
import com.ralsalor.adapters.notp.http.schema.HttpAuthenticationType;
import com.ralsalor.adapters.notp.http.schema.HttpProxyType;
import com.ralsalor.adapters.notp.node.schema.NodeHTTPConnectionPolicyType;
import com.ralsalor.adapters.notp.schema.BackendConnectionPolicy;
import com.ralsalor.integration.model.ConnectionManager;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;

public class NodeHTTPConnectionPolicyProcessor extends HTTPConnectionPolicyProcessor {

	@Override
	public ConnectionManager getConnectionPolicy(BackendConnectionPolicy connectionPolicy){
			
			if (!(connectionPolicy instanceof NodeHTTPConnectionPolicyType)){
				throw new RuntimeException("Invalid BackendConnectionPolicy. Expected HTTPConnectionPolicyType, " +
						"found " + connectionPolicy.getClass().getName());
			}
			
			NodeHTTPConnectionPolicyType policy = (NodeHTTPConnectionPolicyType) connectionPolicy;
			Integer debugPort = policy.getDebugPort();
			// A missing debug port is stored as 0.
			if (debugPort == null) {
				debugPort = 0;
			}
			
			String protocol = getProtocol(policy);
			String domain = getDomain(policy);
			
			NodeConnectionManager manager = new NodeConnectionManager(protocol, domain, 
					policy.getMaxRedirects(), debugPort);
			
			
			manager.setCookiePolicy(policy.getCookiePolicy());
			// As for HTTP adapters: 50 connections unless the policy names another number.
			String maxConnections = policy.getMaxConcurrentConnectionsPerNode();
			// The configured text goes through parseStringValue before Integer.parseInt, so a
			// result that is not a number throws NumberFormatException.
			manager.setMaxConcurrentRequestsPerNode(StringUtils.isEmpty(maxConnections) ? 50 : Integer.parseInt(RalsalorConfiguration.getInstance().parseStringValue(maxConnections)));
			
			HttpAuthenticationType targetAuth = policy.getAuthentication();
			// Target authentication is passed on only when the policy defines it; otherwise no
			// such action is queued.
			if (targetAuth!=null){
				LinkedHashMap<String, AuthenticationScheme> authSchemes = getAuthenticationSchemes(targetAuth);
				UserIdentity serverIdentity = getServerIdentity(targetAuth);
				manager.setTargetAuthentication(authSchemes, serverIdentity);
			}
			
			HttpProxyType proxy = policy.getProxy();
			if (proxy!=null){
				HttpHost proxyHost = parseHost(proxy.getProtocol(), 
						proxy.getDomain(), proxy.getPort());
				HttpAuthenticationType proxyAuth = proxy.getAuthentication();
				// A proxy without authentication is still set, with null schemes and a null
				// identity.
				LinkedHashMap<String, AuthenticationScheme> authSchemes = (proxyAuth==null) ? null : getAuthenticationSchemes(proxyAuth);
				UserIdentity serverIdentity = (proxyAuth==null) ? null : getServerIdentity(proxyAuth);
				manager.setProxy(proxyHost,authSchemes, serverIdentity);
			}
			
			return manager;
	}
	
	/**
	 * StringUtils.isEmpty treats both null and "" as empty, so either one gives "http".
	 */
	private String getProtocol(NodeHTTPConnectionPolicyType policy) {
		String protocol = policy.getProtocol();
		if (StringUtils.isEmpty(protocol)) {
			return "http"; //$NON-NLS-1$
		}
		
		return protocol;
	}
	
	private String getDomain(NodeHTTPConnectionPolicyType policy) {
		String domain = policy.getDomain();
		if (StringUtils.isEmpty(domain)) {
			return "localhost"; //$NON-NLS-1$
		}
		
		return domain;
	}
}
