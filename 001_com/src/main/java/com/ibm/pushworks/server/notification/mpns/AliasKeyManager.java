/*
 * Reads the key and its chain once in the constructor and answers every client alias request with
 * that one alias; it offers no server alias, so it serves only the client side of a TLS handshake.
 */
package com.ibm.pushworks.server.notification.mpns;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * A key manager that always presents the one key of a key store that the alias names, so that the
 * client authenticates with that key whatever else the key store holds.
 */
public class AliasKeyManager implements X509KeyManager {

	private final String alias;
	private final PrivateKey privateKey;
	private final X509Certificate[] chain;

	public AliasKeyManager(KeyStore keyStore, String alias, String password)
			throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
		this.alias = alias;
		// A null password is passed on as a null char array; an unknown alias or an entry holding
		// only a certificate gives no key and fails the check below.
		this.privateKey = (PrivateKey) keyStore.getKey(alias, password == null ? null : password.toCharArray());
		Certificate[] certificates = keyStore.getCertificateChain(alias);
		if (privateKey == null || certificates == null) {
			throw new KeyStoreException("No key with a certificate chain under the alias " + alias);
		}
		this.chain = new X509Certificate[certificates.length];
		// Each certificate must be X.509, or the cast throws ClassCastException.
		for (int i = 0; i < certificates.length; i++) {
			this.chain[i] = (X509Certificate) certificates[i];
		}
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		return alias;
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return new String[] {alias};
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return null;
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return null;
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		// A copy is returned so callers cannot change the stored chain; any other alias, null
		// included, gives null.
		return this.alias.equals(alias) ? chain.clone() : null;
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		return this.alias.equals(alias) ? privateKey : null;
	}
}
