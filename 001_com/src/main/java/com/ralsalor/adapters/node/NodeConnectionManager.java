/*
 * Adapts the generic connection-manager contract to a node process reached over HTTP by handing
 * every connection call to a private HTTP connection manager subclass that is built on first use.
 * Configuration calls such as the adapter name, concurrency, cookie policy, authentication and
 * proxy can arrive before the port is known, so they are queued and replayed in order when that
 * manager is built; after that they apply at once. A non-zero port must be set before any call
 * that builds the manager.
 */
package com.ralsalor.adapters.node;

import com.ralsalor.adapters.http.HTTPConnectionManager;
import com.ralsalor.adapters.notp.http.schema.AuthenticationScheme;
import com.ralsalor.adapters.notp.http.schema.CookiePolicyType;
import com.ralsalor.integration.model.ConnectionManager;
import com.ralsalor.server.auth.api.UserIdentity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.HttpHost;

public class NodeConnectionManager extends ConnectionManager {
	
	/**
	 * Protocol, domain and maxRedirects are read only when the HTTP manager is built; debugPort is
	 * only returned.
	 */
	private final String protocol;
	private final String domain;
	private final int maxRedirects;
	
	private NodeHttpConnectionManager httpConnectionManager = null;
	/**
	 * Zero means the port is not set yet; it is read and written under the instance lock, as in
	 * getHttpConnectionManager.
	 */
	private int port = 0;
	private final int debugPort;
	
	/**
	 * Holds configuration calls made while no HTTP manager exists; it is used only under the
	 * instance lock and is emptied once they are replayed.
	 */
	private final List<DeferredConnectionAction> deferredActions = new ArrayList<DeferredConnectionAction>();
	
	public NodeConnectionManager(String protocol, String domain, 
			int maxRedirects, int debugPort) {
		this.protocol = protocol;
		this.domain = domain;
		this.maxRedirects = maxRedirects;
		this.debugPort = debugPort;
	}
	
	/**
	 * Returns the property port
	 */
	public synchronized int getPort() {
		return port;
	}
	/**
	 * Sets a port
	 * @param port the port to set
	 */
	public synchronized void setPort(int port) {
		this.port = port;
	}
	
	public int getDebugPort() {
		return debugPort;
	}
	
	@Override
	protected Object openConnection(final boolean connectAsActiveUser) {
		// localOpenConnection gives this class access to the superclass's protected
		// openConnection.
		return getHttpConnectionManager().localOpenConnection(connectAsActiveUser);
	}
	
	@Override
	protected void closeConnection(final Object connection, final boolean connectAsActiveUser) {
		getHttpConnectionManager().localCloseConnection(connection, connectAsActiveUser);
	}
	
	@Override
	public List<ConnectivityEntry> getConnectivityDetails() {
		return getHttpConnectionManager().getConnectivityDetails();
	}
	
	@Override
	public void setAdapterName(final String adapterName) {
		deferAction(new DeferredConnectionAction(){
			@Override
			public void perform(NodeHttpConnectionManager connectionManager) {
				connectionManager.setAdapterName(adapterName);
			}
		});
	}
	@Override
	public void setMaxConcurrentRequestsPerNode(final int maxConcurrentRequestsPerNode) {
		deferAction(new DeferredConnectionAction(){
			@Override
			public void perform(NodeHttpConnectionManager connectionManager) {
				connectionManager.setMaxConcurrentRequestsPerNode(maxConcurrentRequestsPerNode);
			}
		});
	}

	private synchronized NodeHttpConnectionManager getHttpConnectionManager() {
		if (httpConnectionManager != null) {
			return httpConnectionManager;
		}
		
		if (port == 0) {
			throw new RuntimeException("Node connection port is not yet initialized");
		}
		
		HttpHost target = new HttpHost(domain, port, protocol);
		
		httpConnectionManager = new NodeHttpConnectionManager(target, maxRedirects);
		
		// Queued actions are replayed in the order they were made, before the manager is returned,
		// so no caller gets an unconfigured manager; clearing the list afterwards keeps any of
		// them from running twice.
		for (DeferredConnectionAction action : deferredActions) {
			action.perform(httpConnectionManager);
		}
		
		deferredActions.clear();
		
		return httpConnectionManager;
	}
	
	public void setCookiePolicy(final CookiePolicyType cookiePolicy) {
		deferAction(new DeferredConnectionAction(){
			@Override
			public void perform(NodeHttpConnectionManager connectionManager) {
				connectionManager.setCookiePolicy(cookiePolicy);
			}
		});
	}
	
	public void setTargetAuthentication(final LinkedHashMap<String,AuthenticationScheme> authSchemes, 
			final UserIdentity serverIdentity) {
		deferAction(new DeferredConnectionAction(){
			@Override
			public void perform(NodeHttpConnectionManager connectionManager) {
				connectionManager.setTargetAuthentication(authSchemes, serverIdentity);
			}
		});
	}
	
	public void setProxy(final HttpHost proxyHost, final LinkedHashMap<String,AuthenticationScheme> proxyAuthSchemes, 
			final UserIdentity proxyServerIdentity) {
		deferAction(new DeferredConnectionAction(){
			@Override
			public void perform(NodeHttpConnectionManager connectionManager) {
				connectionManager.setProxy(proxyHost, proxyAuthSchemes, proxyServerIdentity);
			}
		});
	}
	
	/**
	 * Opens a connection for the given request through the underlying HTTP connection manager,
	 * always as the server (not as the active user).
	 */
	@Override
	public void openConnection(Long requestId, boolean connectAsActiveUser) {
		//Pass to HTTPConnectionManager;
		getHttpConnectionManager().openConnection(requestId, false);
	}


	/**
	 * Closes the connection of the given request through the underlying HTTP connection manager.
	 */
	@Override
	public void closeConnection(Long requestId, boolean connectAsActiveUser) {
		getHttpConnectionManager().closeConnection(requestId, connectAsActiveUser);
	}
	
	/**
	 * Returns the open connection of the given request from the underlying HTTP connection manager.
	 */
	@Override
	public Object getOpenConnection(Long requestId) {
		return getHttpConnectionManager().getOpenConnection(requestId);
	}
	
	@Override
	public void destroy() {
		// Like the other delegating methods, this builds the manager if it is absent, so it throws
		// while the port is still 0.
		getHttpConnectionManager().destroy();
	}
	
	@Override
	public String toString() {
		return getHttpConnectionManager().toString();
	}
	
	/**
	 * Shares the instance lock with getHttpConnectionManager, so an action is either queued before
	 * the replay or applied directly, never lost in between.
	 */
	private synchronized void deferAction(DeferredConnectionAction action) {
		if (httpConnectionManager == null) {
			deferredActions.add(action);
		} else {
			action.perform(httpConnectionManager);
		}
	}
	
	private interface DeferredConnectionAction {
		public void perform(NodeHttpConnectionManager connectionManager);
	}
	//This ensures access to localOpen/CloseConnection methods
	@SuppressWarnings("deprecation")
	private static class NodeHttpConnectionManager extends HTTPConnectionManager {

		public NodeHttpConnectionManager(HttpHost target, int maxRedirects) {
			super(target, maxRedirects, null, null);
		}
		
		public Object localOpenConnection(boolean connectAsActiveUser) {
			return openConnection(connectAsActiveUser);
		}
		
		public void localCloseConnection(Object connection, boolean connectAsActiveUser) {
			closeConnection(connection, connectAsActiveUser);
		}

	}
}
