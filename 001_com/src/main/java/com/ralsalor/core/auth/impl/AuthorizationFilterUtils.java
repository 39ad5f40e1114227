package com.ralsalor.core.auth.impl;

import com.ralsalor.authorization.dao.ClientInstance;
import com.ralsalor.authorization.dao.IClientInstanceDAO;
import com.ralsalor.authorization.endpoint.OauthAuthorizationException;
import com.ralsalor.authorization.endpoint.authorization.AuthorizationEndpointError;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.security.JWSParts;
import com.ralsalor.core.Messages;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import javax.servlet.http.HttpServletRequest;

import org.apache.openjpa.lib.util.Bytes;

public class AuthorizationFilterUtils {
	protected static final RalsalorServerLogger logger = new RalsalorServerLogger(AuthorizationFilterUtils.class, RalsalorLogger.MessagesBundles.CORE);	

	private static boolean isOauthEnabledClient(HttpServletRequest request) {
		return request.getHeader("X-WL-ClientID") != null;
	}
	
	/**
	 * Returns if the client ID header can be used in the case of session independence flow.
	 * 
	 * @param request The http request, possible has the client ID header
	 * 
	 * @throws OauthAuthorizationException thrown in case of an unknown client
	 * 
	 * @return true in case of valid client
	 */
	public static boolean isSessionIndependentSupportedClient(HttpServletRequest request) {
		if (!isOauthEnabledClient(request)) {
			return false;
		}
		
		String clientIdHeader = request.getHeader("X-WL-ClientID");
		String signedClientIdHeader = request.getHeader("X-WL-S-ClientID");
			
		return isAuthorizedClient(clientIdHeader, signedClientIdHeader);
		
	}
	
	public static boolean isSessionIndependent() {		
		return RalsalorConfiguration.getInstance().isSessionIndependent();		
	} 
	
	private static boolean isAuthorizedClient(String clientId, String signedHeader) {		
        IClientInstanceDAO clientInstanceDAO = (IClientInstanceDAO) RssBrokerUtils.getBeanFactory().getBean("clientInstanceDAO");  
        ClientInstance clientInstance = clientInstanceDAO.getClientInstance(clientId);  
        
        if (clientInstance == null) {
        	logger.error("isAuthenticatedClient", Messages.logger.authorization_unknownClient, clientId);
        	throw new OauthAuthorizationException(AuthorizationEndpointError.unauthorized_client, "Unknown client", null);
        }
        
        if (clientInstance.isPreviewClient()) {
        	return true;
        }
                
		return isValidSignedClientId(signedHeader, clientInstance);
	}
	
	/**
	 * Returns if the client signature is valid
	 * 
	 * @param signedHeader
	 * @param clientInstance
	 * 
	 * @return true if the signed client ID matches the client and its public key
	 */
	private static boolean isValidSignedClientId(String signedHeader, ClientInstance clientInstance) {
		String clientId = clientInstance.getClientId();
		String method = "isValidSignedClientId";
		JWSParts jwsParts;
		
		try {
			jwsParts = new JWSParts(signedHeader);
		} catch (Exception e) {
			logger.debug(e, method, "failed to parse Signed-ClientID header, Signed client ID is invalid or missing");
			return false;
		}
		
		String payloadClientId = (String) jwsParts.payload.get("clientId");
		
		if (payloadClientId == null || !payloadClientId.equals(clientId)) {
			logger.error(method, Messages.logger.signedClientId_inconsistantClientIDs);
			return false;
		}
		
		byte[] clientPublicKey = clientInstance.getPublicKey();
		
	    if (!Bytes.areEqual(clientPublicKey, jwsParts.getPublicKey().getEncoded())) {
			logger.error(method, Messages.logger.signedClientId_badSignature);
			return false;
		}
	        
	    return true;	
	}	
}
