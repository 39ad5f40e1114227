package com.ralsalor.authorization.endpoint.authorization;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.security.JWSAuthenticationValidationException;
import com.ralsalor.common.security.JWSParts;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

/** Authorization header
 *  Use parse method to parse header and return corresponding sub class
 *  Use switch(type) to determine how to access data
 *  If parse returns null the requested type is not supported
 */
public abstract class AuthorizationHeader {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(AuthorizationHeader.class, RalsalorLogger.MessagesBundles.CORE);
	private final String type;
	
	/**
	 * A private constructor means only the nested subclasses below can extend this class.
	 */
	private AuthorizationHeader(String type){
		this.type = type;
	}
	
	/**
	 * Get the authorization type
	 * @return The type of authorization 
	 */
	public String getType(){
		return type;
	}
	
	/**
	 * Parse the server authorization header
	 * @param headerValue the Authorization header {type} {value} 
	 * @return !!!returns null if type is not supported
	 */
	public static final AuthorizationHeader parse(String headerValue){
		if (headerValue == null)
			return null;
		
		// The split is at the first space only, so the value may hold further spaces. Example:
		// "Basic abc" gives type "Basic" and value "abc". A header with no space yields null.
		int indSpace = headerValue.indexOf(" "); 
		if (indSpace == -1)
			return null;
		String authType = headerValue.substring(0, indSpace); 
		String authValue = headerValue.substring(indSpace + 1);
		
		// The scheme is compared case-insensitively, so "BASIC" and "mfpcert" both match.
		if (WLClientSecretAuthorization.AUTHORIZATION_TYPE_BASIC.equalsIgnoreCase(authType)) {
			return WLClientSecretAuthorization.parseSecret(authValue);
		}
		else if (WLCertAuthorization.AUTHORIZATION_TYPE_MFP_CERT.equalsIgnoreCase(authType)) {
			return WLCertAuthorization.parseCert(authValue);
		}
		else{
			return null;
		}
	}
	
	/**
	 * Class is returned for HTTP Basic header
	 */
	public static class WLClientSecretAuthorization extends AuthorizationHeader {
		private static final String AUTHORIZATION_TYPE_BASIC = "basic";
		private static final String METHOD = "authenticateByClientSecret";
		public String getClientId() {
			return clientId;
		}

		public String getSecret() {
			return secret;
		}

		String clientId;  
		String secret;
		
		private WLClientSecretAuthorization(String type, String clientIdFromHeader, String secretFromHeader) {
			super(type);
			this.clientId = clientIdFromHeader;
			this.secret = secretFromHeader;
		}
		
		/**
		 * Parse secret
		 * @param authValue raw auth value
		 * @return AutorizationHeader
		 */
		public static AuthorizationHeader parseSecret(String authValue){
			// The decoded bytes become a String with the platform default charset.
			String idAndSecret = new String(Base64.decodeBase64(authValue));
			int indColon = idAndSecret.indexOf(':');
			if (indColon == -1){
				logger.debug(METHOD, "inavlaid basic authentication header - expected colon symbol" );
				return null;
			}
			// The split is at the first colon, so the secret may contain colons. Example: "id:a:b"
			// gives clientId "id" and secret "a:b".
			String clientIdFromHeader = idAndSecret.substring(0, indColon);
			String secretFromHeader = idAndSecret.substring(indColon + 1);
			// The stored type is always "basic", whatever case the header used.
			return new WLClientSecretAuthorization(AUTHORIZATION_TYPE_BASIC, clientIdFromHeader, secretFromHeader);
		}
	}
	
	/**
	 * Class is returned if MFPCert is used for authorization
	 */
	public static class WLCertAuthorization extends AuthorizationHeader {
		private static final String AUTHORIZATION_TYPE_MFP_CERT = "MFPCert";

 		private final JWSParts jws;
		
		private WLCertAuthorization(String type, JWSParts jws) {
			super(type);
			this.jws = jws;
		}
		
		public JWSParts getJws(){
			return jws;
		}
		
		/**
		 * Parse cert authorization header
		 * @param authValue raw auth value
		 * @return AutorizationHeader
		 */
		public static AuthorizationHeader parseCert(String authValue){
			// A parse failure returns null, just as an unsupported scheme does, so callers cannot
			// tell the two apart. The cause is logged only at debug level.
			try {
				JWSParts jws = new JWSParts(authValue);
				return new WLCertAuthorization(AUTHORIZATION_TYPE_MFP_CERT, jws);
			} catch (UnsupportedEncodingException e) {
				logger.debug(e, "parseCert", e.getMessage());
			} catch (IOException e) {
				logger.debug(e, "parseCert", e.getMessage());
			} catch (JWSAuthenticationValidationException e) {
				logger.debug(e, "parseCert", e.getMessage());
			}
			return null;
		}
	}
}
