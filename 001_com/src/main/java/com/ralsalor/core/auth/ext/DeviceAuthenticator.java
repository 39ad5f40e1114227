/*
 * Base for challenge-response authenticators that move through a per-instance status. NOT_STARTED
 * always produces a new challenge. createChallengeResponse switches to
 * AWAITING_CHALLENGE_RESPONSE, after which a request carrying an answer goes to the subclass's
 * checkChallangeResponse. Subclasses supply challenge creation and answer checking. The token
 * helpers issue a random token that is reused until a failed check clears it, and a matching token
 * moves the status to SUCCESS.
 */
package com.ralsalor.core.auth.ext;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.extension.api.Messages;
import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.AuthenticationStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@DeviceSSO(supported=false)
abstract class DeviceAuthenticator extends
		RalsalorProtocolAuthenticator {

	private static final long serialVersionUID = 4101123189443699564L;

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(
			DeviceAuthenticator.class,
			RalsalorLogger.MessagesBundles.EXTENSION_API);

	protected enum Status {NOT_STARTED, AWAITING_CHALLENGE_RESPONSE, SUCCESS};

	protected Status status = Status.NOT_STARTED;

	protected String lastToken = null;

	static final String ID_PARAM = "ID";

	protected static final String TOKEN_PARAM_NAME = "token";
	
	@Override
	public AuthenticationResult processRequest(HttpServletRequest request,
			HttpServletResponse response, boolean isAccessToProtectedResource)
			throws IOException, ServletException {
        // SUCCESS has no case here, so a call in that state falls to default and throws
        // IllegalStateException.
        switch (status) {
		case NOT_STARTED:
			// A challenge is issued even when the resource is not protected.
			return createNewChallenge(null);

		case AWAITING_CHALLENGE_RESPONSE:
			Object challengeResponse = getChallengeResponse(request);
			if (challengeResponse == null) {
				// Without an answer, protected requests get a fresh challenge and unprotected ones
				// are left unrecognised.
				if (isAccessToProtectedResource) {
					return createNewChallenge(null);
				} else {
					return AuthenticationResult.createFrom(AuthenticationStatus.REQUEST_NOT_RECOGNIZED);
				}
			} else {
				return checkChallangeResponse(challengeResponse, response);
			}

		default:
			throw new IllegalStateException();
		}
	}

	@Override
	public Map<String, Object> getAuthenticationData() {
		// A new empty map on every call; this base class supplies no authentication data.
		return new HashMap<String, Object>();
	}

	protected abstract AuthenticationResult checkChallangeResponse(Object challengeResponse, HttpServletResponse response) throws IOException;

	protected AuthenticationResult createChallengeResponse(JSONObject challenge) {
        // The status changes before the result is returned, so the next request is treated as
        // awaiting an answer.
        status = Status.AWAITING_CHALLENGE_RESPONSE;

		AuthenticationResult result = AuthenticationResult.createFrom(AuthenticationStatus.CLIENT_INTERACTION_REQUIRED);
		result.setJson(challenge);
		return result;
	}

	protected abstract AuthenticationResult createNewChallenge(String deviceID) throws IOException;

	protected JSONObject getTokenChallenge() {
		// The token is created lazily and kept, so repeated challenges send the same value until
		// checkTokenString clears it.
		if (lastToken == null) {
			lastToken = SecureRandomUtil.getRandomToken();
		}

		JSONObject json = new JSONObject();

		json.put(TOKEN_PARAM_NAME, lastToken);
		return json;
	}

	protected AuthenticationResult checkTokenString(String token) {
		// A null or mismatched token is logged and cleared, so the next challenge carries a new
		// one, and the status stays as it was. A match sets SUCCESS and keeps lastToken.
		if (lastToken == null || !lastToken.equals(token)) {
			logger.error("checkTokenString", Messages.logger.badToken,this.lastToken,token);
			lastToken = null;
			return AuthenticationResult.createFailureResult(new JSONObject(), "bad token");
		} else {
			status = Status.SUCCESS;
			return AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);
		}
	}
	
	protected abstract AuthenticationResult checkToken(Object challengeResponse) throws IOException;

}
