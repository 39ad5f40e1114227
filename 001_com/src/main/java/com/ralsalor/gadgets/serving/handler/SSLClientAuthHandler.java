/*
 * Tests whether the client presented a certificate by logging into the user certificate realm of
 * the current authentication context. GET and POST behave the same way. A successful login writes
 * an empty JSON object. An authentication failure is logged and answered with a JSON object whose
 * fail key describes it.
 */
package com.ralsalor.gadgets.serving.handler;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.auth.impl.AuthenticationContext;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.server.auth.api.RalsaLorAuthenticationException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SSLClientAuthHandler extends APIMethodHandler {

    private static final RalsalorServerLogger logger = new RalsalorServerLogger(SSLClientAuthHandler.class, RalsalorLogger.MessagesBundles.CORE);

	public SSLClientAuthHandler() {
		super();
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp,
			GadgetAPIRequestCoder.GadgetRequestInfo info) throws IOException {
        logger.debug("handleSSLClientAuth", "Received POST for ssl client auth handler");
		handlSSLRequest(req);
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp,
			GadgetAPIRequestCoder.GadgetRequestInfo info) throws IOException {
        logger.debug("handleSSLClientAuth", "Received GET for ssl client auth handler");
		handlSSLRequest(req);
	}

	private void handlSSLRequest(HttpServletRequest req) throws IOException {
	    // Success is signalled by an empty object, so clients must check for the fail key rather
	    // than for any content.
	    if (handleSSLClientAuth()) {
		       JSONObject success = new JSONObject();
			setJSONResponse(req, success);
	    }
	    else {
	        //failed
	    	 JSONObject fail = new JSONObject();
	    	 fail.put("fail", "Auth failed for client cert");
		     setJSONResponse(req, fail);
	    }
	}
	
	/**
	 * Returns true only if the login call completes without throwing.
	 */
	private boolean handleSSLClientAuth() {
        logger.debug("handleSSLClientAuth", "Logging into user certificate auth realm");
        
        // Logging into the user certificate realm succeeds only if a client certificate reached the server
        
        AuthenticationContext currentContext = AuthenticationContext.getCurrentContext();
        try {
            // Only RalsaLorAuthenticationException is turned into false. Any other exception from
            // login propagates to the caller.
            currentContext.login("wl_userCertificateAuthRealm");
            return true;
        } catch (RalsaLorAuthenticationException ex) {
            logger.errorNoExternalization(ex, "handleSSLClientAuth","Caught an authentication exception for the userCertificateAuthRealm. This is probably bad (did you send a cert?): " + ex.toString());
            return false;
        }
	}
}
