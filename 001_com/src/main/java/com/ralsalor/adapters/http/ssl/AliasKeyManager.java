/*
 * Loads one private key and its certificate chain from a key store at construction. It answers
 * every X509KeyManager alias query with that one alias, whatever key type, issuers or socket are
 * given. Lookups return the key, or a copy of the chain, only when the requested alias equals the
 * stored one, and null otherwise.
 */
package com.ralsalor.adapters.http.ssl;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509KeyManager;

/**
 * Presents one client certificate, the one under the given alias of the key store, whatever the
 * server asks for.
 */
public class AliasKeyManager implements X509KeyManager {

	private final String alias;
	private final PrivateKey privateKey;
	private final X509Certificate[] chain;

	public AliasKeyManager(KeyStore keyStore, String alias, String password)
			throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
		this.alias = alias;
		// A missing alias or an entry without a key makes getKey return null, which becomes the
		// KeyStoreException below; a wrong password throws UnrecoverableKeyException.
		this.privateKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
		if (privateKey == null) {
			throw new KeyStoreException("The key store has no private key under the alias " + alias);
		}
		Certificate[] certificates = keyStore.getCertificateChain(alias);
		// Copying into X509Certificate[].class converts the chain's element type; a certificate
		// that is not X.509 fails with ArrayStoreException.
		this.chain = Arrays.copyOf(certificates, certificates.length, X509Certificate[].class);
	}

	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		return alias;
	}

	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return alias;
	}

	public X509Certificate[] getCertificateChain(String requestedAlias) {
		// A clone is handed out so callers cannot change the stored chain.
		return alias.equals(requestedAlias) ? chain.clone() : null;
	}

	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return new String[] { alias };
	}

	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return new String[] { alias };
	}

	public PrivateKey getPrivateKey(String requestedAlias) {
		return alias.equals(requestedAlias) ? privateKey : null;
	}
}
