package com.ralsalor.common.util;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * The SSL protocols that the application server's configuration enables for connections to a host. On
 * WebSphere the server installs its SSL configuration as the Java runtime's default, so its protocols are
 * those of the default SSL context.
 */
public class WebSphereSSLUtil {

	public static String[] getDesiredProtocols(String host, int port) {
		try {
			return SSLContext.getDefault().getDefaultSSLParameters().getProtocols();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
