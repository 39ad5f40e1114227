/*
 * Issues device certificates signed with a key from the CA keystore, and accepts tokens that
 * devices send back later. init defaults and forces some provisioning options, reads an optional
 * procedure name for checking CSRs, and loads the CA certificate and private key. init must run
 * before any CSR is handled, because handleCSR signs with that certificate and key.
 * checkChallangeResponse sends a JSON response containing "CSR" to handleCSR when provisioning is
 * allowed, and checks anything else as a token. A token that passes is kept, and
 * getAuthenticationData hands it, together with the CA certificate, to
 * DeviceAutoProvisioningLoginModule.
 */
package com.ralsalor.core.auth.ext;

import com.ibm.json.java.JSONObject;
import com.ralsalor.adapters.AdapterUtil;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.security.CertificateGenerator;
import com.ralsalor.core.auth.WLKeyStoreManager;
import com.ralsalor.core.auth.impl.DevicePublicKeyJWS;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.integration.model.RequestIdGenerator;
import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.AuthenticationStatus;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;
import com.ralsalor.server.integration.api.InvocationResult;
import com.ralsalor.server.integration.api.ProcedureQName;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.naming.ldap.Rdn;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * Obtaining a certificate for a device access token by AutoProvisioning.
 */
public class DeviceAutoProvisioningAuthenticator extends DeviceWithProvisioningAuthenticator {

	private static final long serialVersionUID = -2586161521821204461L;
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(DeviceAutoProvisioningAuthenticator.class, RalsalorLogger.MessagesBundles.CORE);

	/**
	 * Option key that init removes from the map; its value is parsed into the procedure that
	 * handleCSR calls.
	 */
	private static final String VALIDATE_CSR_FUNCTION = "validate-csr-function";

	private static final String APPLICATION_ID = "applicationId";
	private static final String GROUP_ID = "groupId";
	private static final String DEVICE_ID = "deviceId";
	protected static final String CSR_PARAM_NAME = "CSR";

	/**
	 * Key of the issued certificate in the challenge JSON, and of the CA certificate in the authentication data.
	 */
	public static final String CERTIFICATE = "certificate";


	/**
	 * init puts literal values into the options map and does not read this field.
	 */
	@Deprecated
	protected String entityString = "application";

	@Deprecated
	protected String preRequiredRealms = "wl_authenticityRealm";

	/**
	 * Set in init; handleCSR signs device certificates with it, and getAuthenticationData passes
	 * it to the login module for verification.
	 */
	private X509Certificate caCertificate;
	private PrivateKey caPrivateKey;

	/**
	 * Stays null when the option is absent, and handleCSR then skips the adapter call.
	 */
	private ProcedureQName validateCSRFunction;

	private RequestIdGenerator requestIdGenerator = new RequestIdGenerator();

	/**
	 * Set only after a token passes checkToken; getAuthenticationData adds the token and CA
	 * certificate only when authnticationDataFilled is true.
	 */
	private String authenticationDataIdParam;
	private boolean authnticationDataFilled = false;

	@Override
	public void init(Map<String, String> option) throws MissingConfigurationOptionException {
		String entityOption = option.get(PROVISIONED_ENTITY_PARAM_NAME);
		// Defaults the entity to "application" so that super.init does not throw
		// MissingConfigurationOptionException for a missing entity.
		if (entityOption == null) {
			option.put(PROVISIONED_ENTITY_PARAM_NAME, "application");
		}
		// Overwrites any configured value, so isProvisioningAllowed always checks the authenticity
		// realm.
		option.put(PRE_REQUIRED_REALMS_PARAM_NAME, "wl_authenticityRealm");

		super.init(option);
		// Read after super.init, which has already removed the entity and realm options from the
		// same map.
		String functionStr = option.remove(VALIDATE_CSR_FUNCTION);
		if (functionStr != null) {
			validateCSRFunction = ProcedureQName.parse(functionStr);
		}

		RalsalorConfiguration conf = RalsalorConfiguration.getInstance();
		String privateKeyAlias = conf.getStringProperty("wl.ca.key.alias");
		String privateKeyPassword = conf.getStringProperty("wl.ca.key.alias.password");
		try {

			WLKeyStoreManager wlKeyStoreManager = (WLKeyStoreManager) RssBrokerUtils.getBeanFactory().getBean("keyStoreManager");
			KeyStore keyStore = wlKeyStoreManager.getKeyStore(WLKeyStoreManager.WLKeystoreType.CA_KEYSTORE);
			caCertificate = (X509Certificate) keyStore.getCertificate(privateKeyAlias);

			// getKey returns null for an unknown alias, which is why the null check follows.
			caPrivateKey = (PrivateKey) keyStore.getKey(privateKeyAlias, privateKeyPassword.toCharArray());

			if (caPrivateKey==null) {
				throw new RuntimeException("Unable to extract private key from supplied keystore, alias is missing or invalid");
			}
		} catch (KeyStoreException e) {
			throw new IllegalArgumentException("Illegal keystoreType defined in authentication configuration", e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnrecoverableKeyException e) {
			// The UnrecoverableKeyException is logged only at debug level; the RuntimeException
			// thrown next does not carry it as a cause.
			logger.debug(e, "init", "");
			throw new RuntimeException("Unable to recover key, most commonly caused by using an incorrect alias password");
		}

	}

	@SuppressWarnings("rawtypes")
	@Override
	protected AuthenticationResult checkChallangeResponse(Object challengeResponse, HttpServletResponse response) throws IOException {

		if (challengeResponse instanceof JSONObject) {
			JSONObject challengeJSON = (JSONObject) challengeResponse;
			// A "CSR" key takes priority over any token in the same response.
			if (challengeJSON.containsKey(CSR_PARAM_NAME)) {
				if (isProvisioningAllowed()) {
					return handleCSR((String) challengeJSON.get(CSR_PARAM_NAME));
				} else {
					return AuthenticationResult.createFailureResult(new JSONObject(), "Provisioning is not allowed at this time");
				}
			}
			AuthenticationResult result;
			// The superclass checkToken splits this string on dots and base64-decodes the second
			// segment as JSON, so a JSON body without "ID" fails unless its text happens to have
			// that form.
			String token = challengeJSON.containsKey("ID") ? (String) challengeJSON.get("ID") : challengeJSON.toString();
			result = checkToken(token);
			if (result.getStatus() == AuthenticationStatus.SUCCESS) {
				authenticationDataIdParam = token;
				authnticationDataFilled = true;
			} else {
				// Any non-success result from checkToken is replaced with this generic failure.
				result = AuthenticationResult.createFailureResult(new JSONObject(), "Challenge response is malformed. Invalid keys.");
			}
			return result;
		} else {
			return AuthenticationResult.createFailureResult(new JSONObject(), "Challenge response is malformed. Expected JSON.");
		}
	}
	/**
	 * Validates the CSR from the client and, if valid, returns a new
	 * challenge carrying the issued device certificate.
	 */
	private AuthenticationResult handleCSR(String csr) {

		try {

			// The CSR is a JWS; its payload supplies the IDs, and its public key becomes the key
			// of the issued certificate.
			DevicePublicKeyJWS jws = new DevicePublicKeyJWS(csr);
			JSONObject payload = jws.getJwsParts().payload;
			String deviceId = (String) payload.get(DEVICE_ID);
			String applicationId = (String) payload.get(APPLICATION_ID);
			String groupId = (String) payload.get(GROUP_ID);

			StringBuilder sb = new StringBuilder();

			if (StringUtils.isEmpty(deviceId)) {
				return AuthenticationResult.createFailureResult(new JSONObject(), "missing deviceId from csr");
			}

			// Builds the subject DN; for example, deviceId "d1" and applicationId "app" give
			// "UID=d1, DC=app". escapeValue escapes DN special characters, so "a,b" becomes
			// "a\,b".
			sb.append("UID=");
			sb.append(Rdn.escapeValue(deviceId));
			// APPLICATION and GROUP each require their ID as a DC component; any other entity type
			// gives a DN with only the UID.
			switch (entity.getType()) {
			case APPLICATION: {
				if (StringUtils.isEmpty(applicationId)) {
					return AuthenticationResult.createFailureResult(new JSONObject(), "missing applicationId from csr");
				}

				sb.append(", DC=");
				sb.append(Rdn.escapeValue(applicationId));
				break;
			}

			case GROUP: {
				if (StringUtils.isEmpty(groupId)) {
					return AuthenticationResult.createFailureResult(new JSONObject(), "missing groupId from csr");
				}
				sb.append(", DC=");
				sb.append(Rdn.escapeValue(groupId));
				break;
			}
			default:
				break;

			}
			String clientDN = sb.toString();

			/**
			 * If using adapter then we call the provided procedure and use its
			 * response as the extension and/or clientDN
			 */
			String extensionStr = null;
			if (validateCSRFunction != null) {

				// The adapter procedure receives the computed DN and the full CSR payload.
				InvocationResult res = AdapterUtil.invokeProcedure(validateCSRFunction, requestIdGenerator.getNextRequestId(), clientDN, payload);
				if (!res.isSuccess()) {
					String err = "";
					if (res.getErrorMessages() != null) {

						for (String msg : res.getErrorMessages()) {
							// Error messages are joined with no separator.
							err += msg;
						}

					}
					// A rejection by the adapter returns a fresh challenge carrying the error
					// rather than a failure, so the device can send another CSR.
					return createNewChallenge(err);
				}

				JSONObject resJson = res.toJSON();
				String val = (String) resJson.get("clientDN");
				// A non-empty "clientDN" from the adapter replaces the computed DN completely.
				if (val != null && !val.isEmpty()) {
					clientDN = val;
				}

				JSONObject attributes = (JSONObject) resJson.get("attributes");
				if (attributes != null && !attributes.isEmpty()) {
					// The attributes are embedded as a JSON string;
					// DeviceAutoProvisioningLoginModule reads them back with getWlExtension.
					extensionStr = attributes.toString();
				}
			}

			X509Certificate deviceCertificate = CertificateGenerator.generateCertificate(
					jws.getPublicKey(), 
					clientDN,
					extensionStr,
					caCertificate, 
					caPrivateKey);

			// The certificate is DER-encoded and then base64-encoded.
			String certificateString = Base64.encodeBase64String(deviceCertificate.getEncoded());
			AuthenticationResult result = createNewChallenge(null);
			// The certificate is added to the result's JSON next to the new challenge.
			result.getJson().put(CERTIFICATE, certificateString);
			return result;
		} catch (Exception e) {
			logger.debug(e, "handleCSR", e.getMessage());
			// Any exception, such as an unparsable JWS or a non-string ID, becomes a failure that
			// carries the exception message.
			return AuthenticationResult.createFailureResult(new JSONObject(), e.getMessage());
		}
	}

	@Override
	public Map<String, Object> getAuthenticationData() {
		Map<String, Object> result = super.getAuthenticationData();
		if (result == null) {
			result = new HashMap<String, Object>();
		}
		if (authnticationDataFilled) {
			result.put("ID", authenticationDataIdParam);
			// The certificate object itself is stored, not its encoded form, because the login
			// module casts it to X509Certificate.
			result.put(CERTIFICATE, caCertificate);
		}
		return result;
	}

}
