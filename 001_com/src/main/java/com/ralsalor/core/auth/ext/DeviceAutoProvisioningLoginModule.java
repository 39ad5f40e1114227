/*
 * Logs a device in from a signed certificate token. login reads the token stored under "ID" by
 * DeviceAutoProvisioningAuthenticator and checks that its X.509 certificate verifies against the
 * CA certificate stored beside it. It then reads the JSON attributes from the certificate
 * extension, and lets an optional adapter procedure reject the login or add attributes. Finally it
 * passes the payload and attributes to loginFrom. Any exception along the way is logged and gives
 * false.
 */
package com.ralsalor.core.auth.ext;

import com.ibm.json.java.JSONObject;
import com.ralsalor.adapters.AdapterUtil;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.security.CertificateGenerator;
import com.ralsalor.core.Messages;
import com.ralsalor.core.auth.impl.DeviceCertificateJWS;
import com.ralsalor.integration.model.RequestIdGenerator;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.integration.api.InvocationResult;
import com.ralsalor.server.integration.api.ProcedureQName;

import java.security.cert.X509Certificate;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class DeviceAutoProvisioningLoginModule extends DeviceAuthenticationLoginModule {
	
	private static final long serialVersionUID = -2608988192622814090L;
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(DeviceAutoProvisioningLoginModule.class, RalsalorLogger.MessagesBundles.CORE);
	private static final String VALIDATE_CERTIFICATE_FUNCTION = "validate-certificate-function";

	private ProcedureQName validateCertificateFunction;
	
	private RequestIdGenerator requestIdGenerator = new RequestIdGenerator();

	
	@Override
	public void init(Map<String, String> options) throws MissingConfigurationOptionException {
		// Removed before super.init runs, so the superclass never sees this option; an empty value
		// counts as absent.
		String functionStr = options.remove(VALIDATE_CERTIFICATE_FUNCTION);
		if (functionStr != null && !functionStr.isEmpty()) {
			validateCertificateFunction = ProcedureQName.parse(functionStr);
		}
		super.init(options);
	}
	
	@Override
	public boolean login(Map<String, Object> authenticationData) {
	    try {
	        DeviceCertificateJWS certificate = new DeviceCertificateJWS((String)authenticationData.get("ID"));
	        X509Certificate caCertificate = (X509Certificate)authenticationData.get(DeviceAutoProvisioningAuthenticator.CERTIFICATE);
	        X509Certificate clientCertificate = certificate.getX509Certificate();
	        // verify throws when the certificate was not signed by the CA key; the catch below
	        // turns that into false.
	        clientCertificate.verify(caCertificate.getPublicKey());
			String extensionStr = CertificateGenerator.getWlExtension(clientCertificate);
			// Certificates issued without attributes have no extension, so certificateExtension
			// can be null here.
			JSONObject certificateExtension = extensionStr == null ? null : JSONObject.parse(extensionStr);

	        JSONObject payload = certificate.getJwsParts().payload;

			if ( validateCertificateFunction!=null) {
				// The procedure receives the token payload and the certificate attributes, which
				// may be null.
				InvocationResult res = AdapterUtil.invokeProcedure(
												validateCertificateFunction,
												requestIdGenerator.getNextRequestId(),
												payload,
												certificateExtension);
				if (res.isSuccess()) {
					JSONObject extraAttributes = (JSONObject)res.toJSON().get("attributes");
					if (extraAttributes!=null && !extraAttributes.isEmpty()) {
						// certificates issued without attributes carry no extension
						if (certificateExtension == null) {
							certificateExtension = new JSONObject();
						}
						// Adapter attributes overwrite certificate attributes that have the same
						// key.
						certificateExtension.putAll(extraAttributes);
					}
				} else {
					// A failed adapter call denies the login even when the certificate is valid.
					return false;
				}
				
			}
			
			return loginFrom(payload,certificateExtension);
		}
	    catch (Exception e) {
            // Every exception, including a cast failure or a missing "ID", is logged at error
            // level with its stack trace.
            logger.error(e, "login", Messages.logger.unhandledException, e.getLocalizedMessage(), ExceptionUtils.getStackTrace(e));
            return false;
        }
	}

	@Override
	public DeviceAutoProvisioningLoginModule clone() throws CloneNotSupportedException {
		return (DeviceAutoProvisioningLoginModule) super.clone();
	}

}
