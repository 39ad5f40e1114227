package com.ralsalor.common.util;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * TLS helpers of the HTTP clients: SSL contexts, socket factories and pooled connection managers.
 * Outside an application server there are no named SSL configurations, so every SSL configuration
 * alias stands for the Java runtime's default one.
 */
public final class HttpsUtil {

	private static final String[] DESIRED_PROTOCOLS = {"TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3"};

	private HttpsUtil() {
	}

	/**
	 * The socket factory of the named SSL configuration; null names the default configuration.
	 */
	public static SSLSocketFactory getNormalSSLFactory(String sslConfigAlias) {
		return (SSLSocketFactory) SSLSocketFactory.getDefault();
	}

	/**
	 * An SSL context (TLS) with the given key and trust managers; null ones take the runtime's
	 * defaults.
	 */
	public static SSLContext createNormalSSLContext(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random) {
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(keyManagers, trustManagers, random);
			return sslContext;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (KeyManagementException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The TLS protocol versions, old ones included, that this runtime supports.
	 */
	public static String[] getInsecureDesiredProtocols() {
		List<String> supported;
		try {
			supported = Arrays.asList(SSLContext.getDefault().getSupportedSSLParameters().getProtocols());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		List<String> protocols = new ArrayList<String>();
		for (String protocol : DESIRED_PROTOCOLS) {
			if (supported.contains(protocol)) {
				protocols.add(protocol);
			}
		}
		return protocols.toArray(new String[protocols.size()]);
	}

	/**
	 * A pooled connection manager for http and https. https uses the given socket factory, else one
	 * from the given SSL context, else the default one. The host and port name the server that the
	 * pool serves, and do not change its sockets here.
	 */
	public static PoolingHttpClientConnectionManager createConnManager(String host, int port, SSLContext sslContext,
			SSLConnectionSocketFactory factory) {
		SSLConnectionSocketFactory https = factory;
		if (https == null) {
			https = sslContext != null ? new SSLConnectionSocketFactory(sslContext) : SSLConnectionSocketFactory.getSocketFactory();
		}
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory> create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", https).build();
		return new PoolingHttpClientConnectionManager(registry);
	}
}
