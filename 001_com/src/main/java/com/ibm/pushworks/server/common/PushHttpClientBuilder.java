package com.ibm.pushworks.server.common;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Builder to create {@link HttpClient} objects.
 */
public class PushHttpClientBuilder {

  /**
   * Setters change unsynchronized fields. build() reads them at call time, and each build()
   * creates its own connection pool.
   */
  private int connections, socketTimeout, connectionTimeout;
  private boolean allowCircularRedirects;
  private String cookiePolicy;
  private int proxyPort;
  private String proxyUser, proxyPassword, proxyHost, proxyScheme;
  private SSLContext sslContext;
  /**
   * These flags separate "never set" from an explicit 0, which HttpClient treats as an infinite
   * timeout rather than its default.
   */
  private boolean socketTimeoutSet, connectionTimeoutSet;

  public PushHttpClientBuilder() {
    // Starts at 0 so that build() fails unless withConnections was called with 1 or more.
    connections = 0;
    socketTimeout = 0;
    connectionTimeout = 0;

    allowCircularRedirects = true;
    cookiePolicy = "standard";

    // -1 means the scheme's default port for HttpHost and any port for AuthScope.
    proxyPort = -1;
    proxyUser = null;
    proxyPassword = null;
    proxyHost = null;
    proxyScheme = null;

    sslContext = null;

    socketTimeoutSet = false;
    connectionTimeoutSet = false;
  }

  /**
   * Set number of maximum simultaneous connections to the server.
   * 
   * @param connections
   *          maximum number of simultaneous connections to a server. Must be
   *          at least 1 before {@link #build()} is called.
   * @return
   *        {@link PushHttpClientBuilder}
   */
  public PushHttpClientBuilder withConnections(int connections) {
    this.connections = connections;
    return this;
  }

  /**
   * Set number of milliseconds to wait for data before a timeout.
   * 
   * @param socketTimeout
   *          number of milliseconds to wait for data before a timeout. If not
   *          set, the HTTP client default is used.
   * @return
   *        {@link PushHttpClientBuilder}
   */
  public PushHttpClientBuilder withSocketTimeout(int socketTimeout) {
    this.socketTimeout = socketTimeout;
    this.socketTimeoutSet = true;
    return this;
  }

  /**
   * Set number of milliseconds to wait to connect to a server before a timeout.
   * 
   * @param milliseconds
   *          number of milliseconds to wait to connect to a server before a
   *          timeout. If not set, the HTTP client default is used.
   * @return
   *        {@link PushHttpClientBuilder}
   */
  public PushHttpClientBuilder withConnectionTimeout(int milliseconds) {
    this.connectionTimeout = milliseconds;
    this.connectionTimeoutSet = true;
    return this;
  }

  /**
   * Set whether to allow circular redirects.
   * 
   * @param allow
   *          circular redirects. Default is true.
   * @return
   *        {@link PushHttpClientBuilder}
   */
  public PushHttpClientBuilder withCircularRedirects(boolean allow) {
    this.allowCircularRedirects = allow;
    return this;
  }

  /**
   * Set the HTTP cookie specification to use.
   * 
   * @param policy
   *          HTTP cookie specification to use. Default is "standard".
   * @return
   *        {@link PushHttpClientBuilder}
   */
  public PushHttpClientBuilder withCookiePolicy(String policy) {
    this.cookiePolicy = policy;
    return this;
  }

  /**
   * Set the SSL Context to use. If sslContext == null, a default will be used. If
   * sslContext != null, it overrides any default SSL context.
   * 
   * @param context
   *          SSL Context to use. If sslContext == null, a default will be used.
   *          Default is the normal SSL context.
   * @return
   *        {@link PushHttpClientBuilder}
   */
  public PushHttpClientBuilder withSslContext(SSLContext context) {
    this.sslContext = context;
    return this;
  }

  /**
   * Set the HTTPS proxy to use.
   * 
   * @param host
   *          name of host hosting HTTPS proxy. Default is null.
   * @param port
   *          port to use to communicate with the HTTPS proxy. Default is -1.
   * @param scheme
   *          scheme to use to communicate with the HTTPS proxy. Default is null.
   * @param user
   *          user name for authenticating with the HTTPS proxy. Credentials
   *          are only set if this is not null. Default is null.
   * @param password
   *          password for authenticating with the HTTPS proxy. Default is null.
   * @return
   *        {@link PushHttpClientBuilder}
   */
  public PushHttpClientBuilder withProxy(String host, int port, String scheme, String user,
      String password) {
    // No validation here; build() only checks connections and cookie policy.
    this.proxyPort = port;
    this.proxyUser = user;
    this.proxyPassword = password;

    this.proxyHost = host;
    this.proxyScheme = scheme;
    return this;
  }

  /**
   * Create {@link HttpClient}
   * 
   * @return
   *          {@link HttpClient}
   */
  public HttpClient build() {
    if (connections < 1) {
      throw new IllegalArgumentException("Illegal number of connections: "
          + connections);
    }

    // A null policy is rejected here, before any connection manager is created.
    if (cookiePolicy == null) {
      throw new IllegalArgumentException("Cookie policy cannot be null");
    }

    // Create the connection manager
    PoolingHttpClientConnectionManager connManager = null;
    // Without a custom context, the manager's default registry handles both http and https.
    if (sslContext == null) {
      connManager = new PoolingHttpClientConnectionManager();
    } else {
      SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(
          sslContext);
      RegistryBuilder<ConnectionSocketFactory> registryBuilder = RegistryBuilder
          .create();
      // The custom SSL context handles "https"; plain "http" routes use the default plain socket
      // factory.
      Registry<ConnectionSocketFactory> sslSocketFactoryRegistry = registryBuilder
          .register("http", PlainConnectionSocketFactory.getSocketFactory())
          .register("https", sslSocketFactory).build();
      connManager = new PoolingHttpClientConnectionManager(
          sslSocketFactoryRegistry);
    }
    // Per-route and total limits are equal, so one host can take the whole pool. For example,
    // withConnections(10) allows 10 to one host and 10 overall.
    connManager.setDefaultMaxPerRoute(connections);
    connManager.setMaxTotal(connections);

    // Create the HTTP client
    HttpClientBuilder clientBuilder = HttpClientBuilder.create();
    clientBuilder.setConnectionManager(connManager);

    // Set the proxy credentials, if any
    if (proxyUser != null) {
      CredentialsProvider credsProvider = new BasicCredentialsProvider();
      credsProvider.setCredentials(new AuthScope(proxyHost, proxyPort),
          new UsernamePasswordCredentials(proxyUser, proxyPassword));
      clientBuilder.setDefaultCredentialsProvider(credsProvider);
    }

    // Set the request configuration
    RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
    requestConfigBuilder.setCircularRedirectsAllowed(allowCircularRedirects);
    requestConfigBuilder.setCookieSpec(cookiePolicy);
    // Applied only when set, so an unset timeout keeps the RequestConfig default.
    if (socketTimeoutSet)
      requestConfigBuilder.setSocketTimeout(socketTimeout);
    if (connectionTimeoutSet)
      requestConfigBuilder.setConnectTimeout(connectionTimeout);
    // A null proxyScheme gives HttpHost its default "http" scheme.
    if (proxyHost != null)
      requestConfigBuilder.setProxy(new HttpHost(proxyHost, proxyPort,
          proxyScheme));
    RequestConfig requestConfig = requestConfigBuilder.build();
    clientBuilder.setDefaultRequestConfig(requestConfig);

    return clientBuilder.build();
  }
}
