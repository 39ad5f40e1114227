/*
 * Bean, looked up by id through the broker's bean factory, that holds the server's signing
 * material and builds token payloads. After injection, initCrypto loads the CA certificate and
 * private key from the CA keystore and wraps the key in a Crypter for encrypt and decrypt. It also
 * loads the trusted signer certificates that isTrusted checks client certificates against. Client
 * ids are resolved through the client instance DAO to an application environment runtime, whose
 * security test name picks the login configuration. Static helpers pull wl:-prefixed realms from
 * scope strings, and the generate methods fill AccessToken and IdToken objects with expirations
 * counted in seconds from now.
 */
package com.ralsalor.authorization.server;

import com.ralsalor.applications.api.ApplicationManagementService;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.authorization.dao.ClientInstance;
import com.ralsalor.authorization.dao.IClientInstanceDAO;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.ApplicationEnvironmentId;
import com.ralsalor.common.type.Environment;
import com.ralsalor.core.Messages;
import com.ralsalor.core.auth.WLKeyStoreManager;
import com.ralsalor.core.auth.impl.AuthenticationServiceBean;
import com.ralsalor.core.auth.impl.LoginConfigurationService;
import com.ralsalor.core.auth.impl.SecurityTestArray;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.bundle.api.RalsalorBundles;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;

public class AuthorizationServer {

	private final static RalsalorServerLogger logger = new RalsalorServerLogger(
			AuthorizationServer.class, RalsalorLogger.MessagesBundles.CORE);

	public static final String JKS = "JKS";

	public static final String IMF_PUBLIC_KEY_KEYSTORE_PATH = "ca_keystore.jks";
	public static final String IMF_PUBLIC_KEY_ALIAS_PREFIX = "imf_root_cert";

	public static final String KEYSTORE_PWD = "abcdef";
	public static final String KEYSTORE_ALIAS = "cert";
	public static final String BEAN_ID = "authorizationServer";
	/**
	 * Scope tokens that begin with this prefix name realms; see extractWLRealm.
	 */
	static final String RALSALOR_REALM_SCOPE_PREFIX = "wl:";
	public static final long SERVER_TOKEN_EXPIRATION = 60L;
	

	public static final String EXPECTED_REDIRECT_URI = "http://mfpredirecturi";
	public static final int PREVIEW_CLIENT_SECRET_LENGTH = 10;

	private LoginConfigurationService loginConfigurationService;
	private AuthenticationServiceBean authenticationServiceBean;
	private ApplicationManagementService applicationManagementService;
	private IClientInstanceDAO clientInstanceDAO;
	private WLKeyStoreManager keyStoreManager;

	/**
	 * Configuration key whose value lists trusted signer certificate locations separated by
	 * spaces.
	 */
	static final String TRUSTED_SIGNER_CERT_PATHS_KEY = "trusted.signer.certificate.paths";

	/**
	 * Each call looks the bean up again by BEAN_ID; nothing is cached in a static field.
	 */
	public static AuthorizationServer getInstance() {
		return (AuthorizationServer) RssBrokerUtils.getBeanFactory().getBean(
				BEAN_ID);
	}

	public void setAuthenticationService(
			AuthenticationServiceBean authenticationServiceBean) {
		this.authenticationServiceBean = authenticationServiceBean;
	}

	public void setApplicationManagementService(
			ApplicationManagementService applicationManagementService) {
		this.applicationManagementService = applicationManagementService;
	}

	public void setClientInstanceDAO(IClientInstanceDAO clientInstanceDAO) {
		this.clientInstanceDAO = clientInstanceDAO;
	}

	public void setKeyStoreManager(WLKeyStoreManager keyStoreManager) {
		this.keyStoreManager = keyStoreManager;
	}

	public AuthenticationServiceBean getAuthenticationServiceBean() {
		return authenticationServiceBean;
	}

	/**
	 * Fetched from the authentication service bean on first use, so that bean must be injected
	 * before this is called.
	 */
	public LoginConfigurationService getLoginConfigurationService() {
		// Explicit synchronization is not required here.
		if (loginConfigurationService == null) {
			loginConfigurationService = authenticationServiceBean
					.getLoginConfigurationService();
		}

		return loginConfigurationService;
	}

	/**
	 * Resolves the client to its application environment and returns the login configuration's
	 * security test of that name; ClientInstanceNotFoundException propagates when the DAO has no
	 * such client.
	 */
	protected SecurityTestArray getSecurityTest(String clientId)
			throws ClientInstanceNotFoundException {
		return getLoginConfigurationService().getSecurityTest(
				getSecurityTestName(clientId));
	}

	private String getSecurityTestName(String clientId)
			throws ClientInstanceNotFoundException {
		RalsalorApplicationEnvironmentRuntime applicationEnvironmentRuntime = getApplicationEnvironmentRuntime(clientId);
		return applicationEnvironmentRuntime.getSecurityTest();
	}

	public RalsalorApplicationEnvironmentRuntime getApplicationEnvironmentRuntime(
			ClientInstance clientInstance) {
		String applicationId = clientInstance.getApplicationId();
		String version = clientInstance.getApplicationVersion();
		Environment environment = clientInstance.getEnvironment();
		RalsalorApplicationEnvironmentRuntime applicationEnvironmentRuntime = getApplicationEnvironmentRuntime(
				applicationId, environment, version);
		return applicationEnvironmentRuntime;
	}

	/**
	 * The DAO's ClientNotFoundException is turned into this class's
	 * ClientInstanceNotFoundException, so callers handle a single checked type.
	 */
	public RalsalorApplicationEnvironmentRuntime getApplicationEnvironmentRuntime(
			String clientId) throws ClientInstanceNotFoundException {
		ClientInstance clientInstance = null;
		try {
			clientInstance = clientInstanceDAO
					.loadClientInstanceFromDB(clientId);
		} catch (IClientInstanceDAO.ClientNotFoundException e) {
			throw new ClientInstanceNotFoundException();
		}
		return getApplicationEnvironmentRuntime(clientInstance);
	}

	public ClientInstance getClientInstance(String clientId) {
		return clientInstanceDAO.getClientInstance(clientId);
	}

	/**
	 * Application id, environment and version together form the key looked up in the application
	 * management service.
	 */
	private RalsalorApplicationEnvironmentRuntime getApplicationEnvironmentRuntime(
			String name, Environment environment, String version) {
		ApplicationEnvironmentId applicationEnvironmentId = new ApplicationEnvironmentId(
				name, environment, version);
		RalsalorApplicationEnvironmentRuntime applicationEnvironment = applicationManagementService
				.getApplicationEnvironment(applicationEnvironmentId);
		return applicationEnvironment;
	}

	/**
	 * Returns the X509 certificate which identifies and authorizes the server
	 */
	public X509Certificate getCACertificate() {
		return caCertificate;
	}

	/**
	 * Returns the RSA private key used to sign access tokens
	 */
	public PrivateKey getCAPrivateKey() {
		return caPrivateKey;
	}

	private Crypter getCrypter() {
		return crypter;
	}

	/**
	 * These three fields stay null until initCrypto has run; before that the getters return null
	 * and encrypt or decrypt throw NullPointerException.
	 */
	private X509Certificate caCertificate = null;
	private PrivateKey caPrivateKey = null;

	private Crypter crypter = null;

	/**
	 * Trusted signers keystore
	 */
	private X509Certificate[] trustedAuthorities;

	/**
	 * Runs once after construction, so keyStoreManager must already be injected; the key alias and
	 * its password come from the wl.ca.key.alias properties.
	 */
	@PostConstruct
	private void initCrypto() {
		final String methodName = "initCrypto";

		// Load keystore
		RalsalorConfiguration conf = RalsalorConfiguration.getInstance();

		String privateKeyAlias = conf.getStringProperty("wl.ca.key.alias");
		String privateKeyPassword = conf
				.getStringProperty("wl.ca.key.alias.password");

		KeyStore keyStore = keyStoreManager
				.getKeyStore(WLKeyStoreManager.WLKeystoreType.CA_KEYSTORE);

		// Any failure reading the certificate or key, or building the Crypter, is rethrown as a
		// RuntimeException, which aborts bean initialization.
		try {
			caCertificate = (X509Certificate) keyStore
					.getCertificate(privateKeyAlias);
			caPrivateKey = (PrivateKey) keyStore.getKey(privateKeyAlias,
					privateKeyPassword.toCharArray());

			crypter = new Crypter(caPrivateKey.getEncoded());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// Get trusted signers (if available)
		String certificatePaths = null;
		certificatePaths = conf
				.getStringPropertySuppressEmptyWarning(TRUSTED_SIGNER_CERT_PATHS_KEY);
		if (certificatePaths.isEmpty()) {
			logger.info(methodName,
					Messages.logger.no_registered_signing_authority_found);
		}
		// Signers are optional: when none load, trustedAuthorities stays null and isTrusted
		// returns false for every certificate.
		if (certificatePaths != null) {
			try {
				trustedAuthorities = getTrustedSigningCertificates(certificatePaths);
			} catch (CertificateException e) {
				logger.info(BEAN_ID,
						Messages.logger.no_registered_signing_authority_found);
			}
		}
	}

	/**
	 * Get Ralsalor-related realms from the scope.
	 */
	public static Set<String> extractWLRealms(String scope) {
		// A null scope gives an immutable empty set; otherwise the scope is split on runs of
		// whitespace and duplicates drop out, e.g. "wl:a  openid wl:a" gives the tokens wl:a and
		// openid.
		if (scope == null) {
			return Collections.emptySet();
		}

		Set<String> scopeTokens = new HashSet<String>(Arrays.asList(scope
				.split("\\s+")));
		return extractWLRealms(scopeTokens);
	}

	/**
	 * Get Ralsalor-related realms from scope tokens.
	 */
	public static Set<String> extractWLRealms(Set<String> scopeTokens) {
		final String methodName = "extractWLRealms";
		// Tokens without the wl: prefix are logged at debug level and skipped, so the result holds
		// only realm names.
		Set<String> realms = new HashSet<String>();
		for (String scopeToken : scopeTokens) {
			String realm = extractWLRealm(scopeToken);
			if (realm != null) {
				realms.add(realm);
			} else {
				logger.debug(methodName,
						"Ignoring none-ralsalor scope token " + scopeToken);
			}
		}
		return realms;
	}

	public String encrypt(String data) {
		return getCrypter().encrypt(data);
	}

	public String decrypt(String encrypted) {
		return getCrypter().decrypt(encrypted);
	}

	/**
	 * Extract <realm> from string "wl:<realm>"
	 * 
	 * @param scopeToken
	 *            - a string
	 * @return the realm name or null if scopeToken is not in appropriate format
	 *         or is not a Ralsalor-specific scope
	 */
	public static String extractWLRealm(String scopeToken) {
		// Trimming first means " wl:x " yields x; a bare "wl:" yields an empty realm name rather
		// than null.
		scopeToken = StringUtils.trim(scopeToken);
		if (scopeToken.startsWith(RALSALOR_REALM_SCOPE_PREFIX)) {
			String realm = scopeToken.substring(RALSALOR_REALM_SCOPE_PREFIX
					.length());
			return realm;
		}
		return null;
	}

	/**
	 * Generate the server-side portion of the access token
	 * 
	 * @param successfulRealms
	 *            - the map(list of pair) of realm names where realm authentications succeeded with the token
	 *            expiration time.
	 * @param mandatoryRealms
	 *            - the set of mandatory realm names.
	 * @param expirationSeconds
	 *            lifetime of the token in seconds, counted from now.
	 */
	public AccessToken generateAccessToken(String issuer, String clientId, Map<String,Long> successfulRealms,
			Set<String> mandatoryRealms, long expirationSeconds){
		
		AccessToken token = new AccessToken();
		token.setClientId(clientId);
		token.setIssuer(issuer);
		// The expiration is absolute epoch seconds, e.g. a call at 1,000,000,000 ms with 3600
		// gives 1,000,000 + 3600 = 1,003,600.
		token.setExpiration(System.currentTimeMillis() / 1000 + expirationSeconds);

		for (String realmName : successfulRealms.keySet()) {
			AccessToken.RealmInfo realmInfo = new AccessToken.RealmInfo();
			// The expiration time that is provide has a millisecond value but in the JWT spec
			// we have a second value.
			long expirationInMillis = successfulRealms.get(realmName);
			// -1 is a special value meaning that the authentication context was not retained for this realm
			if(expirationInMillis!= -1)
			{
				// A stored value of 90,000 ms becomes 90 seconds; with -1 the expiration stays
				// null and RealmInfo.toJSON writes no exp for that realm.
				realmInfo.setExpiration(expirationInMillis/1000);
			}
			// A realm is mandatory only if it is named in mandatoryRealms; mandatory names that
			// are not keys of successfulRealms are not added to the token.
			realmInfo.setMandatory(mandatoryRealms.contains(realmName));

			String scopeToken = realmName;
			token.putRealm(scopeToken, realmInfo);
		}
		return token;
	}
	
	public IdToken generateIdToken(String userRealmName, String clientId, String sessionId, UserIdentity user, String issuer, long expirationSeconds,
			ClientInstance clientInstance) {
		// The client instance's application id, environment and version select the runtime that
		// supplies the app and analytics identity.
		RalsalorApplicationEnvironmentRuntime applicationEnvironmentRuntime = getInstance().getApplicationEnvironmentRuntime(clientInstance);
		return generateIdTokenPayload(userRealmName, issuer, clientInstance, sessionId, user, applicationEnvironmentRuntime, expirationSeconds);
	}

	public static IdToken generateIdTokenPayload(String userRealmName, String issuer, ClientInstance clientInstance,
			String sessionId, UserIdentity user, RalsalorApplicationEnvironmentRuntime applicationEnvironmentRuntime,
			long expirationInSeconds) {
		IdToken token = new IdToken();
		token.setClientId(clientInstance.getClientId());
		token.setIssuer(issuer);
		// Expiration and issue time each read the clock in epoch seconds; the user identity is set
		// only when a user is given, while device, app and analytics identity are always set.
		token.setExpiration(System.currentTimeMillis() / 1000 + expirationInSeconds);
		token.setIssueTime(System.currentTimeMillis() / 1000);
		
		if (user != null) {
			token.setUserIdentity(userRealmName, user);
		}
		token.setDeviceIdentity(clientInstance);
		token.setAppIdentity(applicationEnvironmentRuntime);
		token.setAnalyticsIdentity(applicationEnvironmentRuntime);

		return token;
	}

	public boolean isTrusted(X509Certificate certificateToCheck, String clientId) {

		final String methodName = "isTrusted";

		// Without loaded signers no certificate is trusted, and a null certificate is rejected
		// before its validity period is checked.
		if (trustedAuthorities == null) {
			logger.warn(methodName, Messages.logger.no_registered_signing_authority_found);
			return false;
		}

		if (certificateToCheck == null) {
			return false;
		}

		// check the certificate validity period; a certificate outside it is logged and not trusted
		try {
			certificateToCheck.checkValidity();
		} catch (CertificateExpiredException e) {
			logger.warn(methodName, Messages.logger.certificateExpired, clientId, e.getMessage());
			return false;
		} catch (CertificateNotYetValidException e) {
			logger.warn(methodName, Messages.logger.certificateNotYetValid, clientId, e.getMessage());
			return false;
		}

		// trusted if any valid trusted authority signed the certificate, otherwise log and return false.

		for (X509Certificate trustedSigner : trustedAuthorities) {
			// Signers that are null because they failed to load, or that ClientCertificateUtils
			// finds not valid, are skipped. A SignatureException only means this signer did not
			// sign the certificate; other verification errors are logged and the loop moves on to
			// the next signer.
			if (trustedSigner != null && ClientCertificateUtils.isValid(trustedSigner)) {
				try {
					certificateToCheck.verify(trustedSigner.getPublicKey());
					return true;
				} catch (SignatureException e) {
					// ignore this one
				} catch (Exception e) {
					logger.warn(e, methodName, Messages.logger.confidential_client_signature_problem, clientId);
				}
			}
		}

		// Reached when no signer verified the certificate, including when every signer was
		// skipped.
		logger.warn(methodName, Messages.logger.certificate_not_signed_by_trusted_authority, clientId);
		return false;
	}

	private X509Certificate[] getTrustedSigningCertificates(
			String certificatePaths) throws CertificateException {
		String methodName = "getTrustedSigningCertificates";
		// Empty or null input returns null, which initCrypto leaves in trustedAuthorities.
		if (StringUtils.isEmpty(certificatePaths)) {
			return null;
		}

		// Multiple space-delimited cert paths as valid input
		String[] paths = certificatePaths.trim().split(" +");

		// One for each path
		X509Certificate[] certificates = new X509Certificate[paths.length];
		InputStream trustedAuthorityInputStream = null;

		// Each path is tried in order: the first stream found in the bundles, then a classpath
		// resource that replaces it, and finally the file system if neither matched; e.g. "a.pem
		// b.pem" splits into two paths and two array slots.
		for (int i = 0; i < paths.length; i++) {
			trustedAuthorityInputStream = null;
			String path = paths[i];
			try {
				// Try naive approach to find resource
				Collection<InputStream> resources = RalsalorBundles
						.getInstance().lookupInBundles(path);
				Iterator<InputStream> iter = resources.iterator();
				if (iter.hasNext()) {
					trustedAuthorityInputStream = iter.next();
				}

				// Try classpath resource
				if (AuthorizationServer.class.getResource(path) != null) {
					// The bundle stream is closed before it is replaced, so only the classpath
					// stream stays open.
					if (trustedAuthorityInputStream != null) {
						trustedAuthorityInputStream.close();
					}
					trustedAuthorityInputStream = AuthorizationServer.class
							.getResourceAsStream(path);
				}

				// Try a filesystem absolute/relative path
				if (trustedAuthorityInputStream == null) {
					trustedAuthorityInputStream = new FileInputStream(path);
				}

				CertificateFactory certFactory = CertificateFactory
						.getInstance("X.509");

				X509Certificate certificate = (X509Certificate) certFactory
						.generateCertificate(trustedAuthorityInputStream);

				// A certificate that is not currently valid is still stored after the warning,
				// since isTrusted checks each signer's validity again.
				if (!ClientCertificateUtils.isValid(certificate)) {
					logger.warn(methodName,
							Messages.logger.rootCertificate_is_expired, path);
				}

				certificates[i] = certificate;

			} catch (Exception e) {
				// A path that fails to load is logged and its slot left null, so one bad path does
				// not stop the others from loading.
				logger.error(e, methodName,
						Messages.logger.rootCertificateLoadingError, path);

			} finally {
				// The stream for this path is closed in every case; it is reset to null at the top
				// of each iteration, so a previous path's stream is not closed twice.
				if (trustedAuthorityInputStream != null) {
					try {
						trustedAuthorityInputStream.close();
					} catch (IOException e) {
						throw new CertificateException();
					}
				}
			}
		}

		return certificates;
	}

}
