/*
 * Stand-in for the WebSphere application server's own API, which exists only inside that server: its SSL configuration. Outside that server there is one SSL configuration, the JVM's default:
 * getProperties gives no properties and getSSLContext the default context.
 */
package com.ibm.websphere.ssl;

import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;

public class JSSEHelper {

	private static final JSSEHelper instance = new JSSEHelper();
	private static final ThreadLocal<Properties> threadProperties = new ThreadLocal<Properties>();

	public static JSSEHelper getInstance() {
		return instance;
	}

	public Properties getProperties(String alias, Map<String, String> connectionInfo, Object listener) {
		return new Properties();
	}

	public void setSSLPropertiesOnThread(Properties properties) {
		threadProperties.set(properties);
	}

	public SSLContext getSSLContext(Map<String, String> connectionInfo, Properties properties) throws NoSuchAlgorithmException {
		return SSLContext.getDefault();
	}
}
