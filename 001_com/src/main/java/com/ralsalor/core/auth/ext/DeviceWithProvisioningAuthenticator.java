/*
 * Shared base for device authenticators that provision devices. init requires a provisioned-entity
 * option and optionally reads a comma-separated list of realms that must be satisfied first.
 * Challenges wrap the token challenge, the entity name, an "allowed" flag and an optional error
 * under "ID". checkToken pulls "token" from the payload segment of a dot-separated token.
 * isProvisioningAllowed lets subclasses gate provisioning on the caller's identities in the
 * required realms, and it caches a positive answer.
 */
package com.ralsalor.core.auth.ext;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.constants.Constants;
import com.ralsalor.core.auth.api.AuthenticationService;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.gadgets.bean.AuthenticityMode;
import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;

import java.io.IOException;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Base64;

public abstract class DeviceWithProvisioningAuthenticator extends DeviceAuthenticator {

	private static final long serialVersionUID = -5519865718690883039L;

	/**
	 * Set by init; subclasses choose the DN layout from its type.
	 */
	protected ProvisionedEntity entity = null;
	private String[] preRequiredRealms = null;
	/**
	 * Once set to true it stays true for the life of the instance, so the realms are not checked
	 * again.
	 */
	private boolean provisioningAllowed;

	private static final String ALLOWED_PARAM_NAME = "allowed";
	public static final String PROVISIONED_ENTITY_PARAM_NAME = "provisioned-entity";
	protected static final String PRE_REQUIRED_REALMS_PARAM_NAME = "pre-required-realms";
	private static final String ENTITY_JSON_KEY = "entity";
	private static final String ERROR_MESSAGE = "error";

	@Override
	public void init(Map<String, String> option) throws MissingConfigurationOptionException {
		super.init(option);
		String entityOption = option.remove(PROVISIONED_ENTITY_PARAM_NAME);
		if (entityOption == null) {
			// DeviceAutoProvisioningAuthenticator defaults this option before calling here.
			throw new MissingConfigurationOptionException(PROVISIONED_ENTITY_PARAM_NAME);
		}
		entity = ProvisionedEntity.parse(entityOption);
		String realms = option.remove(PRE_REQUIRED_REALMS_PARAM_NAME);
		if (realms != null) {
			// The split does not trim, so "a, b" gives "a" and " b", and " b" will not match a
			// realm named "b".
			preRequiredRealms = realms.split(",");
		}
	}

	@Override
	protected AuthenticationResult checkToken(Object challengeResponse) throws IOException {
		// Expects header.payload.signature; for "h.p.s" the payload is "p". Fewer than two
		// segments makes nextToken throw NoSuchElementException.
		StringTokenizer st = new StringTokenizer((String) challengeResponse, ".");

		// skip header
		st.nextToken();

		String payload64 = st.nextToken();

		// Commons Codec decodes both standard and URL-safe base64, so JWS-style payloads decode.
		byte[] payloadByteArray = Base64.decodeBase64(payload64);
		String payloadStr = new String(payloadByteArray, Constants.UTF8_CHARSET);
		JSONObject json = JSONObject.parse(payloadStr);
		return super.checkTokenString((String) json.get("token"));
	}

	@Override
	protected AuthenticationResult createNewChallenge(String error) {
		
		JSONObject deviceChallenge = getTokenChallenge();
		deviceChallenge.put(ENTITY_JSON_KEY, entity.getFullName());
		// Evaluated on each challenge, so the flag reflects the realms satisfied at that moment.
		deviceChallenge.put(ALLOWED_PARAM_NAME, isProvisioningAllowed());
		if (error!=null && !error.isEmpty()) {
		    deviceChallenge.put(ERROR_MESSAGE, error);
		}
		
		JSONObject challenge = new JSONObject();
		challenge.put("ID", deviceChallenge);


		return createChallengeResponse(challenge);
	}
	
	/**
	 * Creates a new challenge without an error message.
	 */
	@Deprecated
	protected AuthenticationResult createNewChallenge() {
		return createNewChallenge(null);
	}

	protected boolean isProvisioningAllowed() {

		// check if a predefined realm is needed, if so check if the user is
		// authenticated on all of them
		if (!provisioningAllowed && preRequiredRealms != null) {
			AuthenticationService authService = (AuthenticationService) RssBrokerUtils.getBeanFactory().getBean("ralsalorAuthenticationService");
			// if one is missing, provisioning is not allowed
			for (String realm : preRequiredRealms) {
				// The authenticity realm is required only while authenticity mode is ENABLED for
				// the current resource.
				if (realm.equals("wl_authenticityRealm")) {
					AuthenticityMode authenticityMode = authService.getCurrentResource().getAuthenticityMode();
					if (authenticityMode == AuthenticityMode.ENABLED && authService.getIdentity(realm) == null) {
						return false;
					}

				} else if (authService.getIdentity(realm) == null) {
					return false;
				}
			}
			// Reached only when every realm passed.
			provisioningAllowed = true;
		}
		return true;
	}

}
