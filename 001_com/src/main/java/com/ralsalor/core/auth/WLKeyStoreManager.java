package com.ralsalor.core.auth;

import com.ralsalor.common.constants.Constants;
import com.ralsalor.server.bundle.api.RalsalorBundles;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The server's key stores, read from the files, types and passwords that the configuration names:
 * the CA key store signs certificates and tokens, the SSL key store holds the certificates for
 * outgoing TLS connections. Each is loaded once.
 */
public class WLKeyStoreManager {

	public enum WLKeystoreType {
		CA_KEYSTORE(Constants.CA_KEYSTORE_PATH_PROPERTY, Constants.CA_KEYSTORE_TYPE_PROPERTY, Constants.CA_KEYSTORE_PASSWORD_PROPERTY),
		SSL_KEYSTORE("ssl.keystore.path", "ssl.keystore.type", "ssl.keystore.password");

		private final String pathPropertyName;
		private final String typePropertyName;
		private final String passwordPropertyName;

		WLKeystoreType(String pathPropertyName, String typePropertyName, String passwordPropertyName) {
			this.pathPropertyName = pathPropertyName;
			this.typePropertyName = typePropertyName;
			this.passwordPropertyName = passwordPropertyName;
		}

		public String getPathPropertyName() {
			return pathPropertyName;
		}

		public String getTypePropertyName() {
			return typePropertyName;
		}

		public String getPasswordPropertyName() {
			return passwordPropertyName;
		}
	}

	private final Map<WLKeystoreType, KeyStore> keyStores = new EnumMap<WLKeystoreType, KeyStore>(WLKeystoreType.class);

	public boolean isKeystoreConfigured(WLKeystoreType type) {
		return StringUtils.isNotBlank(getPath(type));
	}

	public String getPath(WLKeystoreType type) {
		return RalsalorConfiguration.getInstance().getStringPropertySuppressEmptyWarning(type.getPathPropertyName());
	}

	/**
	 * "jks" when the configuration names no type.
	 */
	public String getType(WLKeystoreType type) {
		String keystoreType = RalsalorConfiguration.getInstance().getStringPropertySuppressEmptyWarning(type.getTypePropertyName());
		return StringUtils.isBlank(keystoreType) ? "jks" : keystoreType.trim();
	}

	/**
	 * @throws RuntimeException when the key store is not configured, not found or can't be read
	 */
	public synchronized KeyStore getKeyStore(WLKeystoreType type) {
		KeyStore keyStore = keyStores.get(type);
		if (keyStore == null) {
			String path = getPath(type);
			if (StringUtils.isBlank(path))
				throw new RuntimeException("No key store is configured in " + type.getPathPropertyName());
			Collection<InputStream> found;
			try {
				found = RalsalorBundles.getInstance().lookupInBundles(path.trim());
			} catch (IOException e) {
				throw new RuntimeException("The key store " + path + " can't be read: " + e, e);
			}
			if (found.isEmpty())
				throw new RuntimeException("The key store " + path + " was not found");
			InputStream in = found.iterator().next();
			try {
				String password = RalsalorConfiguration.getInstance().getStringPropertySuppressEmptyWarning(type.getPasswordPropertyName());
				keyStore = KeyStore.getInstance(getType(type));
				keyStore.load(in, password == null ? null : password.toCharArray());
			} catch (Exception e) {
				throw new RuntimeException("The key store " + path + " can't be read: " + e, e);
			} finally {
				for (InputStream stream : found)
					IOUtils.closeQuietly(stream);
			}
			keyStores.put(type, keyStore);
		}
		return keyStore;
	}
}
