/*
 * Matches AuthenticityAuthenticator on the login side. A static probe decides whether
 * AuthenticityLoginModuleImpl exists, and if it does, each instance creates one and forwards
 * login, logout, init and createIdentity to it. Without it, login accepts any data and the
 * identity is built from fixed evaluation values.
 */
package com.ralsalor.core.auth.ext;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.auth.ext.appauth.AuthenticityLoginModuleImpl;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.RalsaLorAuthLoginModule;

import java.util.Map;

/**
 * Authenticity Login Module
 */
@DeviceSSO(supported=false)
public class AuthenticityLoginModule implements RalsaLorAuthLoginModule{

	private static final long serialVersionUID = 6563936135229548066L;
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(AuthenticityLoginModule.class,RalsalorLogger.MessagesBundles.CORE);
	/**
	 * Only the static block below assigns this flag.
	 */
	private static boolean isProductionServer=false;
	static{
		boolean productionServer = false;
		try{
			Class.forName("com.ralsalor.core.auth.ext.appauth.AuthenticityLoginModuleImpl");
			productionServer=true;
		}catch(Throwable t){
			// Unlike the authenticator's probe, this one does not pass the caught Throwable to the
			// logger.
			logger.debug("AuthenticityLoginModule","Development server detected.");
		}
		isProductionServer=productionServer;
	}
	
	private final Object authenticityLoginModuleImpl;
	
	public AuthenticityLoginModule(){
		Object authImpl=null;
		if(isProductionServer){
			try {
				// A failed instantiation is logged at debug level and leaves the delegate null.
				authImpl = Class.forName("com.ralsalor.core.auth.ext.appauth.AuthenticityLoginModuleImpl").newInstance();
			} catch (Throwable t) {
				logger.debug(t,"AuthenticityLoginModule", t.getMessage());
			}
		}
		//final is set since we can't allow children to modify the authenticityLoginModuleImpl object.
		authenticityLoginModuleImpl = authImpl;
	}
	
	@Override
	public boolean login(Map<String, Object> authenticationData) {
		if(isProductionServer){
			return ((AuthenticityLoginModuleImpl)authenticityLoginModuleImpl).login(authenticationData);
		}else{
			//the development server allows any client to be authenticated.
			return true;
		}
	}

	@Override
	public void logout() {
		if(isProductionServer){
			((AuthenticityLoginModuleImpl)authenticityLoginModuleImpl).logout();
		}
	}

	@Override
	public void abort() {
		// Abort and logout follow one path, and on a development server both do nothing.
		logout();
	}

	@Override
	public UserIdentity createIdentity(String loginModule) {
		if(isProductionServer){
			return ((AuthenticityLoginModuleImpl)authenticityLoginModuleImpl).createIdentity(loginModule);
		}else{
			// Every development-mode identity is built from the same fixed evaluation values, so
			// these identities differ only by login module.
			return new UserIdentity(loginModule,"evaluation", "evaluation", null,null, null);
		}
	}

	@Override
	public void init(Map<String, String> options)
			throws MissingConfigurationOptionException {
		// On a development server the options are ignored.
		if(isProductionServer){
			((AuthenticityLoginModuleImpl)authenticityLoginModuleImpl).init(options);
		}
	}
	
	@Override
	public AuthenticityLoginModule clone() throws CloneNotSupportedException {
		// Object.clone makes a shallow copy, so the copy shares the same delegate instance.
		return (AuthenticityLoginModule) super.clone();
	}

}
