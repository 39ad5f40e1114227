/*
 * Authenticates a user by X.509 client certificate through a pluggable PKI bridge, then builds a
 * realm identity from the result. login reads every input from the authentication data map into
 * fields, and createIdentity relies on those fields, so login must run first on the same instance.
 * When the reverse-proxy flag is set or the validity is NO_USE_DEPENDENT_REALM_ONLY, login skips
 * all certificate handling and createIdentity wraps the identity already held for the dependent
 * realm. logout signs the user out of that dependent realm through the current authentication
 * context.
 */
package com.ralsalor.core.auth.ext;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.auth.impl.AuthenticationContext;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.RalsaLorAuthLoginModule;

import java.security.cert.X509Certificate;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;

@DeviceSSO(supported=false)
public class UserCertificateLoginModule implements RalsaLorAuthLoginModule {

	private static final long serialVersionUID = 7783482466469745531L;
	private final static RalsalorServerLogger logger = new RalsalorServerLogger(
			UserCertificateLoginModule.class, RalsalorLogger.MessagesBundles.CORE);
	
	/**
	 * First entry of the certificate chain, set by login. It stays null when login skipped the
	 * certificate path, and createIdentity uses that to tell certificate logins from
	 * dependent-realm logins.
	 */
	private X509Certificate certRetreived;
	private UserCertificatePKIBridge pkiBridge;
	private String dependentUserRealmName;
	private UserCertificatePKIBridge.UserCertificateIdentityValidity userIdentityValidity;
	private boolean usedReverseProxy;

	@Override
	public boolean login(Map<String, Object> authenticationData) {
		logger.entering("login");
		
		// All inputs come from the map under fixed keys and are kept in fields for createIdentity;
		// a key with the wrong type fails here with a ClassCastException.
		X509Certificate [] certChain = (X509Certificate[]) authenticationData.get("AUTH_DATA_CERT_CHAIN");
		pkiBridge = (UserCertificatePKIBridge) authenticationData.get("AUTH_DATA_PKI_BRIDGE");
		dependentUserRealmName = (String) authenticationData.get("AUTH_DATA_DEPENDENT_USER_REALM_NAME");
		userIdentityValidity = (UserCertificatePKIBridge.UserCertificateIdentityValidity) authenticationData.get("AUTH_DATA_IDENTITY_VALIDITY");
		usedReverseProxy = (Boolean) authenticationData.get("AUTH_DATA_ALLOW_REVERSE_PROXY");
		// Short-circuit: the login succeeds without reading the chain or asking the bridge, and
		// certRetreived keeps its previous value, which is null on a fresh instance.
		if( (usedReverseProxy) || (userIdentityValidity == UserCertificatePKIBridge.UserCertificateIdentityValidity.NO_USE_DEPENDENT_REALM_ONLY)) {
			return true;
		}
		if(certChain == null)
			throw new RuntimeException("Certificate chain not found. This should not happen");
		// we just take the first one. All others are not interesting
		certRetreived = certChain[0];
		// A null first entry is raised as an error rather than returned as false, so callers see
		// an exception instead of a failed login.
		if(certRetreived == null) {
			logger.debug("login", "First certificate is null. Throwing a runtime exception (cert chain has a length of "
						+ certChain.length + ")");
			throw new RuntimeException("Certificate not found. This should not happen");
		} else {
			logger.debug("login", "Found a certificate chain.");
			// The serial is printed in hex, e.g. serial 255 logs as "ff", the same format
			// createIdentity passes on.
			logger.debug("login", "Received certificate with SN=" + certRetreived.getSerialNumber().toString(16) + ", DN=" + certRetreived.getSubjectX500Principal().getName());
		}
		
		try {
			// The bridge alone decides the outcome; the base bridge returns true for every
			// certificate unless a subclass overrides isCertificateValid.
			boolean result = pkiBridge.isCertificateValid(certRetreived);
			logger.debug("login", "PKI bridge responded to isCertificateValid: " + result);
			logger.exiting("login");
			return result;
		} catch (Exception e1) {
			logger.debug("login", "PKI bridge threw an exception when validating certificate: " + e1.toString());
			// Any bridge failure becomes a RuntimeException carrying the cause, so validation
			// errors surface as errors and not as a plain false.
			throw new RuntimeException("Certificate not valid. Received exception from PKI bridge: " + e1.getMessage(), e1);
		}
	}

	@Override
	public void logout() {
		logger.entering("logout");
		
		AuthenticationContext currentContext = AuthenticationContext.getCurrentContext();
		
		if(currentContext != null) {
			try {
				// Failures here are logged and swallowed, so logout always completes.
				currentContext.logout(dependentUserRealmName);
			} catch (Exception e) {
				logger.debug(e, "logout", "Logging out of dependant realm threw an exception. Can be ignore: " + e.getMessage());
			}
		} else {
			logger.debug("logout", "Logging out of dependant realm is not possible. Authentication context is null. Considering the user already logged out.");
		}
		
		logger.exiting("logout");
	}

	@Override
	public void abort() {
		logger.entering("abort");
		logger.exiting("abort");
	}

	@Override
	public void init(Map<String, String> options)
			throws MissingConfigurationOptionException {
		logger.entering("init");
		logger.exiting("init");
	}

	@Override
	public UserIdentity createIdentity(String realm_name) {
		logger.entering("createIdentity");
		
		UserCertificateIdentity identityFromPKI = null;
		AuthenticationContext currentContext = AuthenticationContext.getCurrentContext();
		// Looked up on every call, though only the short-circuit branch uses it.
		UserIdentity dependentRealm = currentContext.getIdentityForRealm(dependentUserRealmName);
		
		if( (usedReverseProxy) || ( userIdentityValidity == UserCertificatePKIBridge.UserCertificateIdentityValidity.NO_USE_DEPENDENT_REALM_ONLY)) {
			// Dependent-realm path: the existing identity is wrapped with the other two
			// constructor arguments null, and no certificate is involved.
			identityFromPKI = new UserCertificateIdentity(dependentRealm, null, null);
		} else {
			try {
				identityFromPKI = this.pkiBridge.createIdentityFromCertificate(certRetreived);
			} catch (Throwable e) {
				logger.debug(e, "createIdentity", "Could not create identity from certificate. Returning null UserIdentity; PKI threw an exception: " + ExceptionUtils.getStackTrace(e));
				logger.exiting("createIdentity");
				return null;
			}
		}

		logger.debug("createIdentity", "User certificate identity created with certificate. User Name: " + identityFromPKI.getUserName() + ", App ID: " + identityFromPKI.getAppId() + ", Device ID: " + identityFromPKI.getDeviceId());
		
		// On the dependent-realm path certRetreived is null, giving false and an empty serial;
		// otherwise the serial is in hex, e.g. "1a2b".
		boolean establishedViaCertificate = certRetreived != null;
		String serialIfApplicable = certRetreived == null ? "" : certRetreived.getSerialNumber().toString(16);
		UserIdentity userIdentity = identityFromPKI.createUserIdentityForRealm(realm_name, serialIfApplicable, establishedViaCertificate, usedReverseProxy);

		if(userIdentity == null) {
			logger.debug("createIdentity", "Could not create identity from certificate. PKI returned null. Returning null UserIdentity");
			logger.exiting("createIdentity");
			return null;
		}
		return userIdentity;
	}

	@Override
	public UserCertificateLoginModule clone() throws CloneNotSupportedException {
		logger.entering("clone");
        throw new CloneNotSupportedException();
	}

}
