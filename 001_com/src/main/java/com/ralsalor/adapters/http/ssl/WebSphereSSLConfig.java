package com.ralsalor.adapters.http.ssl;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * The SSL configuration of the application server for connections to a host. On WebSphere the
 * server installs its SSL configuration as the Java runtime's default, so that one is used.
 */
public class WebSphereSSLConfig {

	/**
	 * Returns null when the runtime has no default SSL context.
	 */
	public static SSLContext getSSLContext(String host, int port) {
		try {
			return SSLContext.getDefault();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
}
