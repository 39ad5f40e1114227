/*
 * Completes the anti-XSRF check at login by accepting only when the instance id saved by the
 * authenticator equals the id the client sent. It then builds an identity from that id. The id is
 * kept between login and createIdentity, and logout or abort clears it.
 */
package com.ralsalor.core.auth.ext;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.RalsaLorAuthLoginModule;

import java.util.HashMap;
import java.util.Map;

/**
 * Anti XSRF Login Module
 */
@DeviceSSO(supported=false)
public class AntiXSRFLoginModule implements RalsaLorAuthLoginModule{

	private static final long serialVersionUID = 8653517502693993244L;

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(AntiXSRFLoginModule.class,RalsalorLogger.MessagesBundles.CORE);

	
	/**
	 * Has the same value as AntiXSRFAuthenticator.SESSION_ATTRIBUTE_INSTANCE_ID, so the saved id
	 * is read from the data that authenticator fills.
	 */
	private static final String INSTANCE_ID_PARAM = "savedInstanceId";
	private String savedInstanceId;

	public AntiXSRFLoginModule(){}

	@Override
	public boolean login(Map<String, Object> authenticationData) {
		savedInstanceId = (String)authenticationData.get(INSTANCE_ID_PARAM);
		String requestInstanceId = (String)authenticationData.get(AntiXSRFAuthenticator.REQUEST_INSTANCE_ID);
		// Fails when no saved id is present, which includes the empty map the authenticator
		// returns before its handshake succeeds.
		boolean result = null != savedInstanceId && savedInstanceId.equals(requestInstanceId);
		if (!result){
			logger.error("login", Messages.logger.badInstanceId,savedInstanceId,requestInstanceId);
		}
		return result;
	}

	@Override
	public void logout() {
		cleanup();
	}

	@Override
	public void abort() {
		cleanup();
	}

	private void cleanup(){
		savedInstanceId = null;
	}
	
	@Override
	public UserIdentity createIdentity(String loginModule) {
		HashMap<String, Object> attributes = new HashMap<String, Object>();
		attributes.put(INSTANCE_ID_PARAM,savedInstanceId);
		return new UserIdentity(loginModule,savedInstanceId, savedInstanceId, null,null, null);
	}

	@Override
	public void init(Map<String, String> options)
			throws MissingConfigurationOptionException {
	}
	
	@Override
	public AntiXSRFLoginModule clone() throws CloneNotSupportedException {
		return (AntiXSRFLoginModule) super.clone();
	}
}
