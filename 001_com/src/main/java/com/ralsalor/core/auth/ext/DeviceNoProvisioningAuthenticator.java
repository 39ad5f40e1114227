/*
 * Authenticates a device by echoing a server token, with no certificate involved. processRequest
 * is driven by the inherited status. In NOT_STARTED it sends a token challenge. In
 * AWAITING_CHALLENGE_RESPONSE it reads the response, unwraps it from "ID" if needed, and compares
 * its "token" to lastToken. Failures are counted on the instance against a configurable limit, and
 * only a matching token sets status to SUCCESS. The matching JSON is kept and exposed under "ID"
 * by getAuthenticationData for DeviceNoProvisioningLoginModule.
 */
package com.ralsalor.core.auth.ext;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.extension.api.Messages;
import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.AuthenticationStatus;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Authenticate the device just by device ID without certificate authentication.
 */
public class DeviceNoProvisioningAuthenticator extends DeviceAuthenticator {

    private static final long serialVersionUID = -989330190913745542L;
    /**
     * Configuration property holding the failure limit; DEFAULT_MAX_TRIALS is used when it is
     * unset.
     */
    private static final String MAX_TRIALS_PROPERTY = "provisioning.max.trials";
    private static final int    DEFAULT_MAX_TRIALS = 5;
    private static final RalsalorServerLogger logger = new RalsalorServerLogger(DeviceNoProvisioningAuthenticator.class,
            RalsalorLogger.MessagesBundles.EXTENSION_API);

    private JSONObject idParam = null;
    private boolean authenticationDataFilled = false;
    /**
     * Counts failed responses across requests on this instance; this class never resets it, not
     * even after a success.
     */
    private int numTrials = 0;

    @Override
    public AuthenticationResult processRequest(HttpServletRequest request, HttpServletResponse response,
            boolean isAccessToProtectedResource) throws IOException, ServletException {
        final String methodName = "processRequest";
        String sessionId = null;
        // The session is looked up only so its ID can appear in debug logs.
        if (logger.isDebugEnabled()){
            HttpSession session = request.getSession();
            sessionId = (session == null)? null : session.getId();
        }
        // Only checkToken moves status to SUCCESS; reaching SUCCESS, or any status other than the
        // two handled here, throws IllegalStateException.
        switch (status) {
        case NOT_STARTED:
            logger.debug(methodName, "Sending first challenge: "+ numTrials + " Session: " + sessionId + " Authenticator: " + this.hashCode());
            return createNewChallenge(null);
        case AWAITING_CHALLENGE_RESPONSE:
            Object challengeResponse = getChallengeResponse(request);
            // the request carries no challenge response
            if (challengeResponse == null) {
                // With no response, a challenge is sent only when a protected resource was
                // requested; otherwise the request is reported as not recognized.
                if (isAccessToProtectedResource) {
                    logger.debug(methodName, "Sending challenge after null response: "+ numTrials + " Authenticator: " + this.hashCode());
                    return createNewChallenge(null);
                } else {
                    return AuthenticationResult.createFrom(AuthenticationStatus.REQUEST_NOT_RECOGNIZED);
                }
            }
            AuthenticationResult result = checkChallangeResponse(challengeResponse, response);
            if (result.getStatus() == AuthenticationStatus.FAILURE) {
                logger.debug(methodName, "Test failed. Trials: "+ numTrials + " Session: " + sessionId + " Authenticator: " + this.hashCode()
                        + " last token: "+ lastToken);
                // Pre-increment: with the default 5, the first four failures each get a new
                // challenge, and the fifth gets the failure result. Every later failure also
                // fails, because numTrials keeps growing.
                if (++numTrials < getMaxTrials()) {
                    return createNewChallenge(null);
                } else {
                    logger.debug(methodName, "Exceeded number of trials: "+ numTrials + " Authenticator: " + this.hashCode());
                    logger.error(methodName, Messages.logger.badToken, lastToken,"NA");
                    return result;
                }
            } else {
                logger.debug(methodName, "Test succeeded. Trials: "+ numTrials + " Session: " + sessionId + " Authenticator: " + this.hashCode()
                        + " last token: "+ lastToken);
                // Clearing lastToken stops the same token from matching again on this instance.
                this.lastToken = null;
                return result;
            }
        default:
            throw new IllegalStateException();
        }
    }

    private int getMaxTrials(){

    	// Read on every call, so configuration changes take effect at once; a non-numeric value
    	// throws NumberFormatException.
    	return new Integer(RalsalorConfiguration.getInstance().getAllProperties().getProperty(MAX_TRIALS_PROPERTY, String.valueOf(DEFAULT_MAX_TRIALS) ));
    }


    @Override
    protected AuthenticationResult checkToken(Object challengeResponse) throws IOException {
        JSONObject payload = (JSONObject) challengeResponse;
        String token = (String) payload.get("token");
        // A null lastToken never matches, so a response that arrives before any challenge fails.
        if (this.lastToken != null && this.lastToken.equals(token)) {
            this.status = Status.SUCCESS;
            return AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);
        } else {
            logger.debug("checkTokenString", "Wrong token. Server token: "+ lastToken + " Client token: " + token);
            return AuthenticationResult.createFailureResult(new JSONObject(), "bad token");
        }
    }

    @Override
    protected AuthenticationResult createNewChallenge(String error) throws IOException {
        // The error argument is ignored, and the token challenge is sent without the "ID" wrapper
        // used by DeviceWithProvisioningAuthenticator.
        return createChallengeResponse(getTokenChallenge());
    }

    @Override
    protected AuthenticationResult checkChallangeResponse(Object challengeResponse, HttpServletResponse response)
            throws IOException {
        AuthenticationResult result = null;
        JSONObject payload = (JSONObject) challengeResponse;

        if (payload.containsKey("ID")){
            // Accepts the token JSON either directly or nested under "ID"; a non-JSON value throws
            // ClassCastException.
            payload = (JSONObject) payload.get("ID");
        }
        result = checkToken(payload);
        if (result.getStatus() == AuthenticationStatus.SUCCESS) {
            // The inner JSON is stored, and becomes the login module's payload.
            this.idParam = payload;
            this.authenticationDataFilled = true;
        }
        return result;
    }

    @Override
    public Map<String, Object> getAuthenticationData() {
        Map<String, Object> result = super.getAuthenticationData();
        if (result == null) {
            result = new HashMap<String, Object>();
        }
        if (authenticationDataFilled) {
            result.put("ID", this.idParam);
        }
        return result;
    }
}
