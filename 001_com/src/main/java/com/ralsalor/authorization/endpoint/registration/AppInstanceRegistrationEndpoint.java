/*
 * Registers a new app instance from a JWS-signed CSR and returns either a certificate or a signed
 * client id. The CSR is parsed into JWSParts, its public key is hashed into a client id, and its
 * payload is turned into a ClientInstance. The app environment is then looked up and the request's
 * authenticity checked, with a challenge sent instead of a result on failure. A client id that is
 * already stored is rejected, while a device and app seen before under the X-WL-Session header
 * keep their previous client id. Failures are thrown as EndpointException with a status, and
 * registration events are reported to analytics.
 */
package com.ralsalor.authorization.endpoint.registration;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.AnalyticNetworkContext;
import com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions.SecurityValidationCode;
import com.ralsalor.analytics.AnalyticsSDKProvider;
import com.ralsalor.analytics.SecurityValidationEvent;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.authorization.dao.ClientInstance;
import com.ralsalor.authorization.dao.IClientInstanceDAO;
import com.ralsalor.authorization.endpoint.EndpointException;
import com.ralsalor.authorization.endpoint.EndpointException.ErrorMessage;
import com.ralsalor.authorization.endpoint.RalsalorProtocolChallengeSender;
import com.ralsalor.authorization.endpoint.authorization.AuthorizationStore;
import com.ralsalor.authorization.endpoint.authorization.AuthorizationStoreException;
import com.ralsalor.authorization.server.AuthorizationServer;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.security.CertificateGenerator;
import com.ralsalor.common.security.JWSParts;
import com.ralsalor.common.type.Environment;
import com.ralsalor.core.Messages;
import com.ralsalor.core.attrstore.SessionDoesNotExistException;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.server.auth.api.RalsaLorAuthenticationException;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

@Path(AppInstanceRegistrationEndpoint.APP_INSTANCE_REGISTRATION_ENDPOINT)
@Produces("application/json; charset=UTF-8")
public class AppInstanceRegistrationEndpoint {
  private static final RalsalorServerLogger logger = new RalsalorServerLogger(AppInstanceRegistrationEndpoint.class, RalsalorLogger.MessagesBundles.CORE);

	static final String APP_INSTANCE_REGISTRATION_ENDPOINT = "/v1/clients/instance/";
	/**
	 * Name of the form parameter that carries the JWS-encoded request.
	 */
	static final String CSR_PROPERTY = "CSR";
  /**
   * Keys read from the JWS payload; all six must be present or registration fails with
   * MissingClientDetails.
   */
  private static final String APPLICATION_ID_KEY = "applicationId";
  private static final String APPLICATION_VERSION_KEY = "applicationVersion";
  private static final String ENVIRONMENT_KEY = "environment";
  private static final String DEVICE_ID_KEY = "deviceId";
  private static final String DEVICE_MODEL_KEY = "deviceModel";
  private static final String DEVICE_OS_KEY = "deviceOs";
	static final String AUTHORIZATION_ENDPOINT_CONSUMER_ID = "authorization_endpoint";
	/**
	 * Created per instance in the constructor; it is protected and non-final, so a subclass can
	 * swap it.
	 */
	protected EndpointAuthenticityManager authenticityManager;
	/**
	 * Singleton captured when the endpoint is created, used for the app lookup and for the CA key
	 * and certificate that sign responses.
	 */
	protected AuthorizationServer authorizationServer = AuthorizationServer.getInstance();

	public AppInstanceRegistrationEndpoint() {
		this.authenticityManager = new EndpointAuthenticityManager();
	}

	@POST
	public JSONObject registerAppInstance(@FormParam(CSR_PROPERTY) String csr, @Context HttpServletRequest request, @Context HttpServletResponse response)
			throws IOException, SessionDoesNotExistException {
	    AnalyticsSDKProvider provider = (AnalyticsSDKProvider) RssBrokerUtils.getBeanFactory().getBean("analyticsSDKProvider");
	    AnalyticNetworkContext networkContext = provider.getAnalyticsSDK().recordInboundNetworkRequest(request);

	    // Parsing happens first because the client id and every payload field come from it; a null
	    // or unparsable CSR ends with 400.
	    JWSParts jwsParts = this.getJwsParts(csr);
		ClientInstance clientInstance = this.createClientInstance(jwsParts);
		RalsalorApplicationEnvironmentRuntime appEnvironmentRutime = authorizationServer.getApplicationEnvironmentRuntime(clientInstance);
		// A null runtime means no application matches the payload's application id and
		// environment, so the request is rejected with 400 before any authenticity check.
		if(appEnvironmentRutime == null) {
			// no such app
			logger.error("regsiterAppInstance", Messages.logger.registration_appDoesNotExist, clientInstance.getApplicationId(), clientInstance.getEnvironment().getId());
			throw new EndpointException(ErrorMessage.AppDoesNotExist, Status.BAD_REQUEST);

		}
		try {
			this.authenticityManager.checkAuthenticity(request, response, clientInstance, appEnvironmentRutime);

		} catch (RalsaLorAuthenticationException ex) {
			// On authentication failure the challenge sender writes the response itself, so null
			// is returned and no client is stored.
			logger.debug(ex,"regsiterAppInstance", ex.getMessage());
			RalsalorProtocolChallengeSender challengeSender = new RalsalorProtocolChallengeSender();
			SecurityValidationEvent.reportEvent(null, clientInstance, request, false, SecurityValidationCode.REGISTRATION_FAILED);
			challengeSender.sendResponse(ex.getResult(), request, response, clientInstance.getEnvironment());
			return null;
		}

        IClientInstanceDAO clientInstanceDAO = (IClientInstanceDAO) RssBrokerUtils.getBeanFactory().getBean("clientInstanceDAO");
		// The client id is the hash of the CSR's public key, so a key already registered is
		// refused here; this check uses that hashed id, before any re-registration replaces it.
		if (clientInstanceDAO.getClientInstance(clientInstance.getClientId()) != null) {
		    provider.getAnalyticsSDK().recordAndReportOutboundNetworkResponseEvent(networkContext);
	        SecurityValidationEvent.reportEvent(null, clientInstance, request, false, SecurityValidationCode.REGISTRATION_FAILED_CLIENT_ALREADY_EXISTS);
			logger.error("regsiterAppInstance", Messages.logger.registration_clientIdAlreadyExists, clientInstance.getClientId());
			throw new EndpointException(ErrorMessage.ClientAlreadyExists, Status.BAD_REQUEST);
		}

		try { // client is not already registered with the server, try to register it
			// A device and app pair already known under the X-WL-Session header reuses its stored
			// client id, and the true flag tells storeOrUpdate this is a re-registration; any
			// failure here or in storing becomes a 400.
			boolean isReRegisteringClient = handleReRegistration(clientInstance, request.getHeader("X-WL-Session"));
			clientInstanceDAO.storeOrUpdate(clientInstance, isReRegisteringClient);
		} catch (Exception e) {
			logger.error(e, "regsiterAppInstance", Messages.logger.errorRegisteringClient);
			throw new EndpointException(ErrorMessage.ErrorRegisteringClient, Status.BAD_REQUEST);
		}

		provider.getAnalyticsSDK().recordAndReportOutboundNetworkResponseEvent(networkContext);
		SecurityValidationEvent.reportEvent(null, clientInstance, request, true, SecurityValidationCode.REGISTRATION_SUCCESS);
		// Windows 8 clients get a signed client id; every other environment gets an X.509
		// certificate for the key from the CSR.
		if (clientInstance.getEnvironment().isWindows8()) {
			return createWin8SignedClientId(clientInstance);
		} else {
			return createClientCertificate(jwsParts.getPublicKey(), clientInstance);
		}
	}

	/**
	 * Looks up a client id by device id, application id and session id; when one is found it
	 * overwrites the instance's client id and returns true, otherwise it leaves the id alone and
	 * returns false. Store errors propagate as AuthorizationStoreException.
	 */
	private boolean handleReRegistration(ClientInstance clientInstance, String sessionId) throws AuthorizationStoreException {
		String deviceId = clientInstance.getDeviceId();
		String appId = clientInstance.getApplicationId();
		String returningClientId = AuthorizationStore.getInstance().getAppVersionEntry(deviceId, appId, sessionId);
		if(returningClientId != null) {
		    logger.debug("handleReRegistration", "Client" + returningClientId + ", already exists, registering with the same clientId");
			clientInstance.setClientId(returningClientId);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Wraps {"clientId": id} in a JWS signed with the CA private key, with the CA public key
	 * passed along, and returns its string form under clientId.
	 */
	private JSONObject createWin8SignedClientId(ClientInstance clientInstance) {
		JSONObject clientIdJson = new JSONObject();
		clientIdJson.put("clientId", clientInstance.getClientId());

		// Create the clientId JWS
		PrivateKey privateKey = authorizationServer.getCAPrivateKey();
		PublicKey publicKey = authorizationServer.getCACertificate().getPublicKey();
		JWSParts jws = new JWSParts(clientIdJson, privateKey, (RSAPublicKey) publicKey);

		JSONObject result = new JSONObject();
		result.put("clientId", jws.asString());
		return result;
	}

	private JWSParts getJwsParts(String csr) throws IOException {
		// A missing CSR is reported as MissingCsr, separately from a CSR that fails to parse,
		// which becomes InvalidCSR.
		if (csr == null) {
			throw new EndpointException(ErrorMessage.MissingCsr, Status.BAD_REQUEST);
		}
		try {
			JWSParts jwsParts = new JWSParts(csr);
			return jwsParts;
		} catch (Exception e) {
            logger.error(e, "regsiterAppInstance", Messages.logger.errorRegisteringClient);
			throw new EndpointException(ErrorMessage.InvalidCSR, Status.BAD_REQUEST);
		}

	}

	private ClientInstance createClientInstance(JWSParts jwsParts) {
		byte[] publicKeyBytes = jwsParts.getPublicKey().getEncoded();
		String publicKeyBase64 = Base64.encodeBase64String(publicKeyBytes);
		// The id is the SHA-1 hex of the Base64 text of the encoded key, not of the raw bytes, so
		// the same key always yields the same 40-character id.
		String sha1ClientId = generateClientId(publicKeyBase64);


		JSONObject payload = jwsParts.payload;
		String applicationId = (String) payload.get(AppInstanceRegistrationEndpoint.APPLICATION_ID_KEY);
		String applicationVersion = (String) payload.get(AppInstanceRegistrationEndpoint.APPLICATION_VERSION_KEY);
		Environment environment = Environment.get((String) payload.get(AppInstanceRegistrationEndpoint.ENVIRONMENT_KEY));
		String deviceId = (String) payload.get(AppInstanceRegistrationEndpoint.DEVICE_ID_KEY);
		String deviceModel = (String) payload.get(AppInstanceRegistrationEndpoint.DEVICE_MODEL_KEY);
		String deviceOs = (String) payload.get(AppInstanceRegistrationEndpoint.DEVICE_OS_KEY);

		// Every field must be non-null; the result of Environment.get is checked too, so an
		// environment string that it maps to null counts as missing.
		if ((environment == null) || (applicationVersion == null) || (applicationId == null) || (deviceId == null) || (deviceModel == null) || (deviceOs == null)) {
			logger.error("regsiterAppInstance", Messages.logger.registration_missingClientDetails, payload.toString());
			throw new EndpointException(ErrorMessage.MissingClientDetails, Status.BAD_REQUEST);
		}

		// The raw encoded key bytes, not the Base64 text, are stored with the instance.
		ClientInstance clientInstance = new ClientInstance(sha1ClientId, applicationId, applicationVersion, environment,
				publicKeyBytes, deviceId, deviceModel, deviceOs);
		return clientInstance;
	}

	private JSONObject createClientCertificate(PublicKey clientPublicKey, ClientInstance clientInstance) {
		JSONObject result = new JSONObject();

		// The subject names the client id as UID and the application id as DC; client id abc and
		// application app1 give "UID=abc, DC=app1".
		String clientInfoString = String.format("UID=%s, DC=%s", clientInstance.getClientId(), clientInstance.getApplicationId());
		String certificateString = null;

		try {
			X509Certificate clientCertificate = CertificateGenerator.generateCertificate(clientPublicKey, clientInfoString, null,
					authorizationServer.getCACertificate(), authorizationServer.getCAPrivateKey());
			// The DER encoding is returned as standard Base64; any failure in generating it maps
			// to 500 ErrorGeneratingClientDetails.
			certificateString = Base64.encodeBase64String(clientCertificate.getEncoded());
		} catch (Exception e) {
            logger.error(e, "regsiterAppInstance", Messages.logger.errorRegisteringClient);
			throw new EndpointException(ErrorMessage.ErrorGeneratingClientDetails, Status.INTERNAL_SERVER_ERROR);
		}

		result.put("certificate", certificateString);
		return result;
	}

	private String generateClientId(String base64PublicKey) {
		String sha1ClientId = null;

		try {
			sha1ClientId = DigestUtils.sha1Hex(base64PublicKey);
		} catch (Exception ex) {
			logger.error(ex, "regsiterAppInstance", Messages.logger.errorRegisteringClient);
			throw new EndpointException(ErrorMessage.ErrorCalculatingClientId, Status.INTERNAL_SERVER_ERROR);
		}

		return sha1ClientId;
	}
}
