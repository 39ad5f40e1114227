/*
 * Loads the signature key pair from the CA keystore on the first call and caches it in this
 * instance, so later calls return the same pair. The key alias and its password come from
 * configuration, and the keystore comes from the "keyStoreManager" bean. The public half is taken
 * from the certificate stored under the alias, and the private half is the key stored under the
 * same alias. The method is synchronized, so concurrent first calls on one instance load the pair
 * only once.
 */
package com.ralsalor.oauth;

import com.ralsalor.core.auth.WLKeyStoreManager;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

/*
 *  This class provides the signature key pair via lazy loading, synchronized request.
 */
public class KeyPairAccessor {

	/**
	 * Stays null until a load succeeds; every failure path throws before the assignment, so the
	 * next call tries again.
	 */
	private KeyPair keyPair;

	public synchronized KeyPair getSignatureKeyPair() {
		if(keyPair == null) {

			RalsalorConfiguration conf =  RalsalorConfiguration.getInstance();
			String privateKeyAlias = conf.getStringProperty("wl.ca.key.alias");
			String privateKeyPassword = conf.getStringProperty("wl.ca.key.alias.password");
			
			try {
				WLKeyStoreManager wlKeyStoreManager = (WLKeyStoreManager) RssBrokerUtils.getBeanFactory().getBean("keyStoreManager");
				KeyStore keyStore = wlKeyStoreManager.getKeyStore(WLKeyStoreManager.WLKeystoreType.CA_KEYSTORE);
				X509Certificate certificate = (X509Certificate)keyStore.getCertificate(privateKeyAlias);
				PrivateKey privateKey = (PrivateKey)keyStore.getKey(privateKeyAlias, privateKeyPassword.toCharArray());
				// The keystore returns null for an alias it does not hold, so both the certificate
				// and the key must exist under the alias.
				if(certificate == null || privateKey == null){
					throw new RuntimeException("Unable to extract private key from supplied keystore, alias is missing or invalid");
				}
				PublicKey publicKey = certificate.getPublicKey();
				keyPair = new KeyPair(publicKey, privateKey);
			} catch (KeyStoreException e) {
				throw new IllegalArgumentException("Illegal keystoreType defined in authentication configuration", e);
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			} catch (UnrecoverableKeyException e) {
				throw new RuntimeException("Unable to recover key, most commonly caused by using an incorrect alias password");
			}
		}

		return keyPair;
	}

}
