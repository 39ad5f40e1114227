/*
 * Registers a client for an app in two round trips guarded by an instance id tied to the
 * X-WL-Session header. On the first call the session has no stored instance id, so getInstanceId
 * creates one with a 30-second expiration and the POST handler answers with an anti-XSRF challenge
 * carrying it. The caller must repeat the POST with that value in WL-Instance-Id; on a match a
 * random client id and secret are stored through the clientInstanceDAO bean and returned as JSON.
 * The session's instance id is then deleted, so the next registration starts again with a
 * challenge.
 */
package com.ralsalor.authorization.endpoint.registration;

import com.ibm.json.java.JSONObject;
import com.ralsalor.authorization.dao.ClientInstance;
import com.ralsalor.authorization.dao.IClientInstanceDAO;
import com.ralsalor.authorization.endpoint.EndpointException;
import com.ralsalor.authorization.endpoint.RalsalorProtocolChallengeSender;
import com.ralsalor.authorization.endpoint.authorization.AuthorizationStore;
import com.ralsalor.authorization.endpoint.authorization.AuthorizationStoreException;
import com.ralsalor.common.type.Environment;
import com.ralsalor.core.auth.ext.SecureRandomUtil;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.AuthenticationStatus;

import java.security.SecureRandom;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * This REST endpoint allows to register an app while using the Ralsalor Preview app
 */
@Path( "/v1/clients/preview/")
@Produces( MediaType.APPLICATION_JSON + "; charset=UTF-8")
public class PreviewRegistrationEndpoint {
    
    /**
     * Expiration passed to the store with each new instance id: 30000 ms, that is 30 seconds for
     * the caller to answer the challenge.
     */
    private static final int INSTANCE_ID_EXPIRATION_MILLISEC = 30000;
    
    static final String PREVIEW_REGISTRATION_ENDPOINT = "/v1/clients/preview/";
    private static final String PARAM_APPLICATION_ID = "applicationId";
    private static final String PARAM_APPLICATION_VERSION = "applicationVersion";
    private static final String HEADER_INSTANCE_ID = "WL-Instance-Id";
    private static final String CLIENT_ID_ATTRIBUTE = "clientId";
    private static final String CLIENT_SECRET_ATTRIBUTE = "clientSecret";
    private static final String HEADER_WL_SESSION = "X-WL-Session";
    private static final String PARAM_ENVIRONMENT = "environment";
    private static final int CLIENT_ID_LENGTH = 10;
    
    @POST
    public JSONObject regsiterAppPreview(@Context HttpServletRequest request, @Context HttpServletResponse response, @HeaderParam(HEADER_WL_SESSION) String sessionId, @HeaderParam(HEADER_INSTANCE_ID) String instanceIdFromRequest){
        
        String applicationId = request.getParameter(PARAM_APPLICATION_ID);
        String version = request.getParameter(PARAM_APPLICATION_VERSION);
        String environment = request.getParameter(PARAM_ENVIRONMENT);
        // Read or created before the comparison, so the very first call always has a value to send
        // back in the challenge.
        String instanceId = getInstanceId(sessionId);
        
        // A missing header (null) or a stale value also fails this test and leads to a fresh
        // challenge rather than a registration.
        if (!instanceId.equals(instanceIdFromRequest)) {
            // Send challenge
            JSONObject challenge = new JSONObject(); 
            challenge.put("WL-Instance-Id", instanceId);
            JSONObject realmChallenge = new JSONObject();
            realmChallenge.put("wl_antiXSRFRealm", challenge);
            JSONObject allChallenges = new JSONObject();
            allChallenges.put("challenges", realmChallenge);
            // The challenge JSON nests as challenges, then wl_antiXSRFRealm, then WL-Instance-Id
            // with the expected value.
            AuthenticationResult result = AuthenticationResult.createFrom(AuthenticationStatus.CLIENT_INTERACTION_REQUIRED);
            result.setJson(allChallenges);
            RalsalorProtocolChallengeSender sender = new RalsalorProtocolChallengeSender();
            sender.sendResponse(result, request, response, Environment.get(environment));
            // The challenge response is written directly through the servlet response, so the null
            // return produces no further JSON body.
            return null;
          } 
                
        String clientId = RandomStringUtils.randomAlphanumeric(CLIENT_ID_LENGTH);
        // Secret of 10 letters and digits drawn from a SecureRandom; with start and end both 0 the
        // library picks from its default character range and keeps only alphanumerics.
        String clientSecret = RandomStringUtils.random(CLIENT_ID_LENGTH, 0, 0, true, true, null, new SecureRandom());
        
        // The secret is stored as the bytes of the plain string, while the same string is returned
        // to the caller below.
        ClientInstance clientInstance = new ClientInstance(clientId, applicationId, version, Environment.get(environment), clientSecret.getBytes(), "", "", "");
        IClientInstanceDAO clientInstanceDAO = (IClientInstanceDAO)RssBrokerUtils.getBeanFactory().getBean("clientInstanceDAO");
        clientInstanceDAO.store(clientInstance);
        
        // Removed only after the client instance is stored, so replaying the same WL-Instance-Id
        // later meets a new id and another challenge.
        AuthorizationStore.getInstance().deletePreviewAppInstanceId(sessionId);
        
        JSONObject clientInfo = new JSONObject();
        clientInfo.put(CLIENT_ID_ATTRIBUTE, clientId);
        clientInfo.put(CLIENT_SECRET_ATTRIBUTE, clientSecret);
        return clientInfo;
    }

    /**
     * Returns the instance Id associated with the session Id. Creates a instance Id if does not exist. 
     */
    private String getInstanceId(String sessionId) {
        try {
            // The stored id is reused while it exists, so repeated challenges within its lifetime
            // carry the same value.
            String instanceId = AuthorizationStore.getInstance().getPreviewAppInstanceId(sessionId);
            if (instanceId == null) {
                instanceId = SecureRandomUtil.getRandomToken();
                AuthorizationStore.getInstance().setPreviewAppInstanceId(instanceId, sessionId, INSTANCE_ID_EXPIRATION_MILLISEC);
            }
            
            return instanceId;
        } catch (AuthorizationStoreException e) {
            // Any store failure on read or write becomes an HTTP 500 EndpointException with the
            // instance-id storage error.
            throw new EndpointException(EndpointException.ErrorMessage.ErrorStoringInstanceId, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }
    

}
