/*
 * Adapts a generic HTTP connection manager to an SAP Netweaver Gateway service. The outer manager
 * holds the host settings, SAP client and service root path, and creates its inner HTTP manager
 * lazily on first use. Setters meant for the HTTP layer are queued as deferred actions until that
 * inner manager exists, then replayed on it in call order; after that they apply at once.
 * Connection calls delegate to the inner manager, and the open paths wrap the returned HTTP
 * context with the SAP client and service root. The class also keeps a sorted set of business
 * object documents that can be looked up by name.
 */
package com.ralsalor.adapters.nwgateway;

import com.ralsalor.adapters.http.HTTPConnectionManager;
import com.ralsalor.adapters.http.HttpClientContext;
import com.ralsalor.adapters.notp.http.schema.AuthenticationScheme;
import com.ralsalor.adapters.notp.http.schema.CookiePolicyType;
import com.ralsalor.integration.model.ConnectionManager;
import com.ralsalor.server.auth.api.UserIdentity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;

import org.apache.http.HttpHost;

/**
 * This connection manager extends and "wraps" the implementation to provide a
 * generic SAP gateway connection manager. This class provides service specific context through the
 * use of a generic http connection manager.
 */
public class NWGatewayConnectionManager extends ConnectionManager {

  protected String cookiePolicy;
  protected boolean initialized;

  /**
   * Created on demand by getHttpConnectionManager and null until then; while it is null,
   * deferAction queues settings instead of applying them.
   */
  private NWGatewayHttpConnectionManager connectionManager = null;
  /**
   * Settings received before the inner manager exists, kept in arrival order and emptied once they
   * have been replayed.
   */
  private final List<DeferredConnectionAction> deferredActions = new ArrayList<DeferredConnectionAction>();

  private String protocol;
	private String domain;
	private int port;
	protected String serviceRootUrl;
  private int maxRedirects;
  private String sslCertAlias;
  private String sslCertPasswd;
  /**
   * When set, this host is used as is, and protocol, domain and port are ignored when building the
   * inner manager.
   */
  private HttpHost target;
	protected String sapSystemClient;
	/**
	 * Ordered by the elements' natural ordering, so an element that compares equal to one already
	 * present is not added.
	 */
	private TreeSet<BusinessObjectDocument> businessObjects = new TreeSet<BusinessObjectDocument>();
	
  /**
   * The host is built later from its parts. serviceUrl must be non-empty because its first char is
   * read, and a missing leading slash is added, so "sap/opu" is stored as "/sap/opu".
   */
  public NWGatewayConnectionManager(String protocol, String domain, String serviceUrl, int port, int maxRedirects, String sslCertificateAlias, String sslCertificatePassword) {
    this.protocol = protocol;
    this.domain = domain;
    this.port = port;
    this.serviceRootUrl = serviceUrl.charAt(0) == '/' ? serviceUrl : ("/" + serviceUrl);
    this.maxRedirects = maxRedirects;
    this.sslCertAlias = sslCertificateAlias;
    this.sslCertPasswd = sslCertificatePassword;    
  }

  /**
   * This form leaves domain, port, protocol and serviceRootUrl unset, so serviceRootUrl stays null
   * until setServiceRootUrl is called.
   */
  public NWGatewayConnectionManager(HttpHost target, int maxRedirects, String sslCertificateAlias, String sslCertificatePassword) {
    this.target = target;
    this.maxRedirects = maxRedirects;
    this.sslCertAlias = sslCertificateAlias;
    this.sslCertPasswd = sslCertificatePassword;
  }

  public synchronized String getServiceRootUrl() {
    return serviceRootUrl;
  }
  /**
   * Applies the same normalisation as the first constructor: "odata" is stored as "/odata", and
   * "/odata" is kept unchanged.
   */
  public synchronized void setServiceRootUrl(String serviceRootUrl) {
    if (!serviceRootUrl.startsWith("/")){
      this.serviceRootUrl = "/" + serviceRootUrl;
    } else {
      this.serviceRootUrl = serviceRootUrl;
    }
  }

  public String getSapSystemClient() {
    return sapSystemClient;
  }
  /**
   * This setter is not deferred. The value is read on each open, so a change only affects client
   * contexts created afterwards.
   */
  public void setSapSystemClient(String sapSystemClient) {
    this.sapSystemClient = sapSystemClient;
  }

  /**
   * Shares its lock with deferAction, so an action is either queued before creation and replayed
   * here, or applied directly afterwards. Returns null when neither target nor domain was given.
   */
  synchronized NWGatewayHttpConnectionManager getHttpConnectionManager() {

    if (this.connectionManager != null) {
      return this.connectionManager;
    }

    if ((this.domain == null) && (this.target == null)) {
      return null;
    }
    
    HttpHost t = this.target;
    if (null == this.target) {
      t = new HttpHost(this.domain, this.port, this.protocol);
    }
    this.connectionManager = new NWGatewayHttpConnectionManager(t, this.maxRedirects, this.sslCertAlias, this.sslCertPasswd);

    // Replays queued settings in the order they were made, so timeouts set before the cookie
    // policy are applied first. Clearing the queue afterwards keeps the actions from running
    // twice.
    for (DeferredConnectionAction action : this.deferredActions) {
      action.perform(this.connectionManager);
    }
    this.deferredActions.clear();

    return this.connectionManager;
  }

  /**
   * Captures a setting as a closure so it can be applied once the inner manager exists.
   */
  private interface DeferredConnectionAction {
    void perform(NWGatewayHttpConnectionManager connectionManager);
  }

  @Override
  public void setAdapterName(final String adapterName) {

    // Like the other HTTP-level setters below, this is queued until the inner manager exists and
    // applied directly after that.
    deferAction(new DeferredConnectionAction() {

      @Override
      public void perform(NWGatewayHttpConnectionManager connectionManager) {
        connectionManager.setAdapterName(adapterName);

      }
    });
  }

  @Override
  public void setMaxConcurrentRequestsPerNode(final int maxConcurrentRequestsPerNode) {

    deferAction(new DeferredConnectionAction() {

      @Override
      public void perform(NWGatewayHttpConnectionManager connectionManager) {
        connectionManager.setMaxConcurrentRequestsPerNode(maxConcurrentRequestsPerNode);

      }
    });
  }

  /**
   * Both values are in milliseconds and are forwarded together to the inner manager.
   */
  public void setTimeOuts(final int connectionTimeoutInMilliseconds, final int socketTimeoutInMilliseconds) {

    deferAction(new DeferredConnectionAction() {

      @Override
      public void perform(NWGatewayHttpConnectionManager connectionManager) {
        connectionManager.setTimeOuts(connectionTimeoutInMilliseconds, socketTimeoutInMilliseconds);

      }
    });
  }

  /**
   * Get the connection.
   */
  @Override
  protected Object openConnection(boolean connectAsActiveUser) {

    // Get a generic connection from the service connection manager.
    NWGatewayClientContext ncc =
        new NWGatewayClientContext((HttpClientContext) getHttpConnectionManager().localOpenConnection(connectAsActiveUser),
            this.sapSystemClient, this.serviceRootUrl, this);

    // Each call builds a new wrapper around the HTTP context, carrying the SAP client and service
    // root current at that moment.
    return ncc;
  }

  /**
   * Close the connection.
   */
  @Override
  protected void closeConnection(Object connection, boolean connectAsActiveUser) {
    // The object passed in is handed on unchanged to the inner manager's close.
    getHttpConnectionManager().localCloseConnection(connection, connectAsActiveUser);
  }

  @Override
  public void openConnection(Long requestId, boolean connectAsActiveUser) {
    // Request-scoped variant: the inner manager tracks the open connection by requestId, and
    // getOpenConnection below wraps what it stores.
    getHttpConnectionManager().openConnection(requestId, connectAsActiveUser);
  }

  @Override
  public void closeConnection(Long requestId, boolean connectAsActiveUser) {
    getHttpConnectionManager().closeConnection(requestId, connectAsActiveUser);
  }

  @Override
  public Object getOpenConnection(Long requestId) {
    // Wraps the HTTP context stored for requestId in the same way as openConnection(boolean).
    NWGatewayClientContext ncc =
        new NWGatewayClientContext((HttpClientContext) getHttpConnectionManager().getOpenConnection(requestId), this.sapSystemClient,
            this.serviceRootUrl, this);
    return ncc;
  }

  @Override
  public void destroy() {
    // Goes through getHttpConnectionManager, so the inner manager is created, and queued settings
    // are applied, if it did not exist yet.
    getHttpConnectionManager().destroy();
  }

  @Override
  public String toString() {
    // Uses the same lazy creation as destroy; the text comes from the inner HTTP manager.
    return getHttpConnectionManager().toString();
  }

  @Override
  public List<ConnectivityEntry> getConnectivityDetails() {
    List<ConnectivityEntry> connectivity = new ArrayList<ConnectivityEntry>();
    // Reads the outer fields directly rather than the inner manager, so no inner manager is
    // created here.
    connectivity.add(new ConnectivityEntry("Type:", "SAP Netweaver Gateway"));
    // Host, scheme and port are read from target, or from the domain, port and protocol fields
    // when no target was given.
    HttpHost t = (this.target != null) ? this.target : new HttpHost(this.domain, this.port, this.protocol);
    connectivity.add(new ConnectivityEntry("Domain:", t.getHostName()));
    connectivity.add(new ConnectivityEntry("Protocol:", t.getSchemeName()));
    connectivity.add(new ConnectivityEntry("Port:", Integer.toString(t.getPort())));
    // The SAP client and service root come from the outer fields and are null if never set.
    connectivity.add(new ConnectivityEntry("SAP Client:", this.sapSystemClient));
    connectivity.add(new ConnectivityEntry("Service:", this.serviceRootUrl));
    return connectivity;
  }

  public void setCookiePolicy(final CookiePolicyType cookiePolicy) {
    deferAction(new DeferredConnectionAction() {
      @Override
      public void perform(NWGatewayHttpConnectionManager connectionManager) {
        connectionManager.setCookiePolicy(cookiePolicy);
      }
    });
  }

  public void setTargetAuthentication(final LinkedHashMap<String, AuthenticationScheme> authSchemes, final UserIdentity serverIdentity) {
    deferAction(new DeferredConnectionAction() {
      @Override
      public void perform(NWGatewayHttpConnectionManager connectionManager) {
        connectionManager.setTargetAuthentication(authSchemes, serverIdentity);
      }
    });
  }

  public void setProxy(final HttpHost proxyHost, final LinkedHashMap<String, AuthenticationScheme> proxyAuthSchemes, final UserIdentity proxyServerIdentity) {
    deferAction(new DeferredConnectionAction() {
      @Override
      public void perform(NWGatewayHttpConnectionManager connectionManager) {
        connectionManager.setProxy(proxyHost, proxyAuthSchemes, proxyServerIdentity);
      }
    });
  }

  /**
   * While no inner manager exists, the action is queued; otherwise it runs at once on the caller's
   * thread, under the same lock as creation.
   */
  private synchronized void deferAction(DeferredConnectionAction action) {
    if (this.connectionManager == null) {
      this.deferredActions.add(action);
    } else {
      action.perform(this.connectionManager);
    }
  }

  /**
   * Inner HTTP manager whose two public methods expose the inherited openConnection and
   * closeConnection to the enclosing class, which extends ConnectionManager instead.
   */
  static class NWGatewayHttpConnectionManager extends HTTPConnectionManager {
    public NWGatewayHttpConnectionManager(HttpHost target, int maxRedirects, String sslCertificateAlias, String sslCertificatePassword) {
      super(target, maxRedirects, sslCertificateAlias, sslCertificatePassword);
    }

    public Object localOpenConnection(boolean connectAsActiveUser) {
      return openConnection(connectAsActiveUser);
    }

    public void localCloseConnection(Object connection, boolean connectAsActiveUser) {
      closeConnection(connection, connectAsActiveUser);
    }
  }
  
  
  
  /**
   * Linear scan in set order with a case-insensitive match, so "Customer" finds a document named
   * "CUSTOMER". Returns the first match, or null when nothing matches, including for a null name,
   * since equalsIgnoreCase returns false for null.
   */
  public BusinessObjectDocument getBODbyName(String name) {
    for (BusinessObjectDocument element : this.businessObjects) {
      if (element.getName().equalsIgnoreCase(name)) {
        return element;
      }
    }
    return null;
  }

  /**
   * Placement follows the TreeSet's comparison, not the name, and an element that is a duplicate
   * under that ordering is dropped without notice.
   */
  public void addBOD(BusinessObjectDocument bod) {
    this.businessObjects.add(bod);
  }
  

}
