/*
 * Gathers X509 trust managers from the default TrustManagerFactory, first for the runtime's
 * default trust store and then for the given key store. A chain is accepted as soon as any of them
 * accepts it, trying them in that order. The accepted issuers are all delegates' lists joined
 * together.
 */
package com.ralsalor.adapters.http.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a certificate that the Java runtime's own trust store trusts, or that the given key
 * store trusts.
 */
public class DelegatingTrustManager implements X509TrustManager {

	private final List<X509TrustManager> delegates = new ArrayList<X509TrustManager>();

	/**
	 * With a null key store only the runtime's default trust managers are used.
	 */
	public DelegatingTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
		// init(null) makes the factory use the runtime's default trust store, so its managers are
		// tried first.
		addDelegates(null);
		if (keyStore != null) {
			addDelegates(keyStore);
		}
	}

	private void addDelegates(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);
		for (TrustManager trustManager : factory.getTrustManagers()) {
			if (trustManager instanceof X509TrustManager) {
				delegates.add((X509TrustManager) trustManager);
			}
		}
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		check(chain, authType, false);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		check(chain, authType, true);
	}

	private void check(X509Certificate[] chain, String authType, boolean server) throws CertificateException {
		// Thrown as is only when there are no delegates; otherwise the last delegate's rejection
		// replaces it.
		CertificateException failure = new CertificateException("No trust manager");
		for (X509TrustManager delegate : delegates) {
			try {
				if (server) {
					delegate.checkServerTrusted(chain, authType);
				} else {
					delegate.checkClientTrusted(chain, authType);
				}
				// The first delegate that accepts the chain ends the check.
				return;
			} catch (CertificateException e) {
				failure = e;
			}
		}
		throw failure;
	}

	public X509Certificate[] getAcceptedIssuers() {
		List<X509Certificate> issuers = new ArrayList<X509Certificate>();
		for (X509TrustManager delegate : delegates) {
			// An issuer trusted by both stores appears twice, because duplicates are not removed.
			for (X509Certificate issuer : delegate.getAcceptedIssuers()) {
				issuers.add(issuer);
			}
		}
		return issuers.toArray(new X509Certificate[issuers.size()]);
	}
}
