/*
 * Runs an authenticity check for a client instance during registration, unless the application
 * environment's rule is NONE. checkAuthenticity opens a distributed attribute store keyed by the
 * client id and the X-WL-Session header value. It reuses a LoginContext stored there, or builds a
 * new one with an authenticity authenticator and login module, and lets that context process the
 * request. When client interaction is required, the context is saved in the store for five minutes
 * so a later request with the same session can continue it; every other outcome removes the stored
 * context. Outcomes other than success are thrown as RalsaLorAuthenticationException carrying
 * challenge or failure JSON.
 */
package com.ralsalor.authorization.endpoint.registration;

import com.ibm.json.java.JSONObject;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.authorization.dao.ClientInstance;
import com.ralsalor.authorization.endpoint.EndpointException;
import com.ralsalor.common.type.AuthenticityCheckRule;
import com.ralsalor.core.attrstore.AttributeData;
import com.ralsalor.core.attrstore.DistributedAttributeStoreFactory;
import com.ralsalor.core.attrstore.IDistributedAttributeStoreHandler;
import com.ralsalor.core.attrstore.SessionDoesNotExistException;
import com.ralsalor.core.auth.ext.AuthenticityAuthenticator;
import com.ralsalor.core.auth.ext.AuthenticityLoginModule;
import com.ralsalor.core.auth.impl.LoginContext;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.AuthenticationStatus;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.auth.api.RalsaLorAuthenticationException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

public class EndpointAuthenticityManager {
	 /**
	  * The value of this header selects the store handler, so a challenge and the request
	  * answering it must carry the same value to share the saved login context.
	  */
	 static final String HEADER_WL_SESSION = "X-WL-Session";
	    protected static final String CONSUMER_ID = "app_instance_registration_endpoint";
	    static final String LOGIN_CONTEXT_ATTRIBTUE = "login_context";
	    
	    private static final String REALM_NAME_KEY = "realmName";
	    private static final String REALM_NAME_VALUE = "wl_authenticityRealm";
	    
	    /**
	     * Once set on an instance, this field is used for later calls as well, so the store is
	     * read for a saved context only while it is null.
	     */
	    protected LoginContext loginContext;
		
		   /**
		     * Timeout for the authenticator in the session storage.  
		     */
		    private static final long STORAGE_EXPIRATION = 1000*60*5;
		    
		    public void checkAuthenticity(HttpServletRequest request, HttpServletResponse response, ClientInstance clientInstance,
		    		RalsalorApplicationEnvironmentRuntime appEnvironment) throws IOException, SessionDoesNotExistException
		    {
		        String sessionId = request.getHeader(HEADER_WL_SESSION);
		        
		        // Checked before any store access, so with rule NONE nothing is read, written or
		        // committed.
		        if( appEnvironment.getAuthenticityRule().equals(AuthenticityCheckRule.NONE) ) {
		        	return;
		        }
		        
		        DistributedAttributeStoreFactory attributeStoreFactory = (DistributedAttributeStoreFactory)(RssBrokerUtils.getBeanFactory().getBean("attributeStoreFactory"));
		        IDistributedAttributeStoreHandler attributeStore = attributeStoreFactory.getAttributeHandler("tenant", CONSUMER_ID,
		                clientInstance.getClientId(), sessionId, 0);
		        
		        GadgetAPIRequestCoder.storeGadgetRequestInfo(request, sessionId, appEnvironment);
		        
		        if (loginContext == null) {
		            loginContext = getOrCreateAuthenticityLoginContext(attributeStore);
		        }
		        AuthenticationResult result = loginContext.processRequest(request, response, true);

		        switch (result.getStatus()) {
		        case SUCCESS:
		        	// Success ends the exchange, so any saved context is deleted and the deletion
		        	// is committed before returning normally.
		        	attributeStore.delete(LOGIN_CONTEXT_ATTRIBTUE);
		        	attributeStore.commit();
		            return;
		        case CLIENT_INTERACTION_REQUIRED:
		        	// The expiry passed to AttributeData is an absolute time: the current time
		        	// plus 1000*60*5 = 300000 ms.
		        	attributeStore.set(LOGIN_CONTEXT_ATTRIBTUE, new AttributeData(loginContext, System.currentTimeMillis() + STORAGE_EXPIRATION, false));
		        	attributeStore.commit();
		            // The throw comes after the commit, so the saved context is persisted before
		            // the client receives the challenge.
		            throw new RalsaLorAuthenticationException(createChallengeJsonFromResult(result));
		        case FAILURE:
		        	attributeStore.delete(LOGIN_CONTEXT_ATTRIBTUE);
		        	attributeStore.commit();
		            throw new RalsaLorAuthenticationException(createChallengeJsonFromResult(result));
		        default:
		        	// Any status not matched above is handled like a failure, but its JSON is
		        	// wrapped under "challenges" because its status is not FAILURE.
		        	attributeStore.delete(LOGIN_CONTEXT_ATTRIBTUE);
		        	attributeStore.commit();
		            throw new RalsaLorAuthenticationException(createChallengeJsonFromResult(result));
		        }
		       
		    }

		    /**
		     * Returns the context saved by an earlier CLIENT_INTERACTION_REQUIRED round for this
		     * session, or a new one when none is stored. Any exception while reading the store
		     * becomes an EndpointException with status 500. A new context is not saved here;
		     * checkAuthenticity saves it only when interaction is required.
		     */
		    private LoginContext getOrCreateAuthenticityLoginContext(IDistributedAttributeStoreHandler attributeStore)
		        throws IOException
		    {
		        try {
		            AttributeData attribute = attributeStore.get(LOGIN_CONTEXT_ATTRIBTUE);
		            if (attribute != null) {
		                return (LoginContext)attribute.getData();
		            }
		        } catch (Exception e) {
		            throw new EndpointException(EndpointException.ErrorMessage.ErrorGettingStoredInfo, Response.Status.INTERNAL_SERVER_ERROR);
		        }

		        AuthenticityAuthenticator authenticator = createAuthenticityAuthenticator();

		        String LOGIN_MODULE_NAME = "wl_authenticityLoginModule";
		        AuthenticityLoginModule loginModule = new AuthenticityLoginModule();

		        return new LoginContext(REALM_NAME_VALUE, LOGIN_MODULE_NAME, authenticator, loginModule, null);
		    }

		    /**
		     * Initialises the authenticator with realmName set to wl_authenticityRealm; a
		     * MissingConfigurationOptionException becomes an EndpointException with status 500.
		     */
		    private AuthenticityAuthenticator createAuthenticityAuthenticator() {
		        AuthenticityAuthenticator authenticator = new AuthenticityAuthenticator();
		        Map<String, String> initData = new HashMap<String, String>();
		        initData.put(REALM_NAME_KEY, REALM_NAME_VALUE);

		        try {
		            authenticator.init(initData);
		        } catch (MissingConfigurationOptionException e) {
		            throw new EndpointException(EndpointException.ErrorMessage.ErrorCreatingAuthenticator, Response.Status.INTERNAL_SERVER_ERROR);
		        }

		        return authenticator;
		    }
		    
	        
		    /**
		     * Nests the result's JSON under the realm name, then under "WL-Authentication-Failure"
		     * for FAILURE or "challenges" otherwise, e.g.
		     * {"challenges":{"wl_authenticityRealm":{...}}}. The given result is changed in place
		     * and returned.
		     */
		    @SuppressWarnings("unchecked")
			private AuthenticationResult createChallengeJsonFromResult(AuthenticationResult result) {
		         JSONObject authenticationResultJson;
		         JSONObject contentJson;
		         JSONObject contentMap = new JSONObject();
		         contentMap.put(
		                 REALM_NAME_VALUE,
		                 result.getJson());

		         if (result.getStatus() == AuthenticationStatus.FAILURE){
		             contentJson = new JSONObject();
		             contentJson.put("WL-Authentication-Failure", contentMap);
		             authenticationResultJson = contentJson;
		         } else
		         {
		             authenticationResultJson = new JSONObject();
		             authenticationResultJson.put("challenges", contentMap);
		         }
		        result.setJson(authenticationResultJson);
		        return result;
		     }
		    
}
