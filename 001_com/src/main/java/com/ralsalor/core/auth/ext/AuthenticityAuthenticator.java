/*
 * Hands every authenticity step to AuthenticityAuthenticatorImpl when that class can be loaded.
 * Otherwise it lets each request through and logs a warning. A static probe makes this choice once
 * per class load, and each instance then creates its own delegate by reflection in the
 * constructor. Failure handling and changeResponseOnSuccess behave the same in both modes.
 */
package com.ralsalor.core.auth.ext;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.core.auth.ext.appauth.AuthenticityAuthenticatorImpl;
import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.AuthenticationStatus;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authenticator which indicates the authenticity of the request. 
 * Requires a realm to be configured and the AuthenticityLoginModule for the realm.
 * */
@DeviceSSO(supported=false)
public class AuthenticityAuthenticator extends RalsalorProtocolAuthenticator {

	private static final long serialVersionUID = -1785298293868016079L;

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(AuthenticityAuthenticator.class,RalsalorLogger.MessagesBundles.CORE);
	/**
	 * Set once in the static block. It is true only if the delegate class was found.
	 */
	private static final boolean isProductionServer;
	static{
		boolean productionServer = false;
		// Any Throwable, including a linkage error, marks a development server instead of failing
		// class initialization.
		try{
			Class.forName("com.ralsalor.core.auth.ext.appauth.AuthenticityAuthenticatorImpl");
			productionServer=true;
		}catch(Throwable t){
			logger.debug(t,"AuthenticityAuthenticator","Development server detected.");
		}
		isProductionServer=productionServer;
	}
	/**
	 * Typed as Object and reached only through casts guarded by isProductionServer, so the
	 * delegate type is used only when the probe found it.
	 */
	private final Object authenticityAuthenticatorImpl;
	
	public AuthenticityAuthenticator(){
		Object authImpl=null;
		if(isProductionServer){
			try {
				// If instantiation fails, the failure is only logged at debug level and the
				// delegate stays null.
				authImpl = Class.forName("com.ralsalor.core.auth.ext.appauth.AuthenticityAuthenticatorImpl").newInstance();
			} catch (Throwable t) {
				logger.debug(t,"AuthenticityAuthenticator", t.getMessage());
			}
		}
		//final is set since we can't allow children to modify the authenticityAuthenticatorImpl object.
		authenticityAuthenticatorImpl = authImpl;
	}

	@Override
	public void init(Map<String, String> option)
			throws MissingConfigurationOptionException {
		// On a development server the realmName entry is removed from the caller's own map, so the
		// options the caller passed in are changed.
		if(isProductionServer){
			((AuthenticityAuthenticatorImpl)authenticityAuthenticatorImpl).init(option);
		}else{
			//we will remove the key "realmName" because on the development server, AuthenticityLoginModule is not used.
			option.remove("realmName");
		}
	}

	@Override
	public AuthenticationResult processRequest(HttpServletRequest request,
			HttpServletResponse response, boolean isAccessToProtectedResource)
			throws IOException, ServletException {
		if(isProductionServer){
			return ((AuthenticityAuthenticatorImpl)authenticityAuthenticatorImpl).processRequest(request, response, isAccessToProtectedResource);
		}else{
			logger.warn("processRequest", Messages.logger.developmentServerAuthenticityWarning,"MobileFirst");
			// In development mode every request is reported as a success, whether or not the
			// resource is protected.
			return AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);
		}
	}

	@Override
	public AuthenticationResult processRequestAlreadyAuthenticated(HttpServletRequest request,HttpServletResponse response) 
	throws IOException,ServletException {
		if(isProductionServer){
			return ((AuthenticityAuthenticatorImpl)authenticityAuthenticatorImpl).processRequestAlreadyAuthenticated(request, response);
		}
		
		//on the development server an already authenticated request is not handled further
		return AuthenticationResult.createFrom(AuthenticationStatus.REQUEST_NOT_RECOGNIZED);
	}

	@Override
	public Map<String, Object> getAuthenticationData() {
		if(isProductionServer){
			return ((AuthenticityAuthenticatorImpl)authenticityAuthenticatorImpl).getAuthenticationData();
		}else{
			//no authentication data on the development server
			return null;
		}
	}

	@Override
	public AuthenticationResult processAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, String errorMessage) throws IOException, ServletException {
			// A failure always gives an empty JSON body with the message "forbidden state",
			// whatever errorMessage is and whatever the server mode.
			return AuthenticationResult.createFailureResult(new JSONObject(),"forbidden state");		
	}

	@Override
	public boolean changeResponseOnSuccess(
			HttpServletRequest request, HttpServletResponse response) 
		{
		// The response is never changed after success.
		return false;
	}
}
