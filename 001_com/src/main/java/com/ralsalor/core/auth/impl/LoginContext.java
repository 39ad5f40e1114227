/*
 * Tracks one realm's login for a user by pairing an authenticator with a login module and driving
 * them until the stored result is SUCCESS or FAILURE. Unauthenticated requests go to the
 * authenticator in processRequest; when it reports success, invokeLoginModule turns its data into
 * a UserIdentity, may record device data and sets the expiry time, and later protected requests go
 * through processRequestAlreadyAuthenticated instead. The stored result gates logout,
 * handleCustomLoginOnSuccess and addIdentityToJSONResponse, while the identitySent, redirected and
 * subscriptionsSent flags make sure each piece of output is produced once. A context can be cloned
 * with its own authenticator and module copies, or turned into a Base64 string of its Java
 * serialized form and back.
 */
package com.ralsalor.core.auth.impl;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.AnalyticsSDK;
import com.ibm.pushworks.server.core.api.PushService;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.common.js.util.JSObjectConverter;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.Environment;
import com.ralsalor.common.util.GeneralUtil;
import com.ralsalor.core.Messages;
import com.ralsalor.core.attrstore.ObjectInputStreamWithCache;
import com.ralsalor.core.auth.api.AuthenticationService;
import com.ralsalor.core.auth.api.ProtectedResource;
import com.ralsalor.core.auth.ext.Device;
import com.ralsalor.core.auth.ext.DeviceAuthenticationLoginModule;
import com.ralsalor.core.auth.ext.LogoutAwareAuthenticator;
import com.ralsalor.core.auth.ext.MobileClientData;
import com.ralsalor.core.bundle.CoreServiceManager;
import com.ralsalor.core.logging.RalsalorErrors;
import com.ralsalor.core.util.HttpSessionUtil;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.Services;
import com.ralsalor.gadgets.GadgetRuntimeException;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.integration.model.SessionApplicationContext;
import com.ralsalor.integration.model.SessionDeviceContext;
import com.ralsalor.integration.notification.UserSubscriptionData;
import com.ralsalor.integration.services.api.PlatformUsageService;
import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.AuthenticationStatus;
import com.ralsalor.server.auth.api.DeviceSSOEventHandler;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.RalsaLorAuthLoginModule;
import com.ralsalor.server.auth.api.RalsaLorAuthenticator;
import com.ralsalor.server.auth.api.RalsaLorLoginModule;
import com.ralsalor.server.auth.api.RalsaLorLoginModuleBase;
import com.ralsalor.server.report.api.GadgetReportsService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.BeanFactory;

public class LoginContext implements Cloneable, Serializable {

	private static final long serialVersionUID = -36954284827362709L;

	private final static RalsalorServerLogger logger = new RalsalorServerLogger(LoginContext.class, RalsalorLogger.MessagesBundles.CORE);

	/**
	 * Key of the JSON object in the response under which each realm's identity is stored, keyed by
	 * realm name.
	 */
	private static final String SUCCESS_KEY = "WL-Authentication-Success";
	/**
	 * Realm whose identity carries the certificate serial number read in
	 * persistUserCertificateDeviceAssociation.
	 */
	private static final String USER_CERT_REALM = "wl_userCertificateAuthRealm";
	private final String CERTIFICATE_SERIAL_NUMBER = "user_certificate_serial_number";
	/**
	 * Marks a login with no expiry, both as the configured period and as the stored expiration
	 * time.
	 */
	public static final long NEVER_EXPIRE = -1L;
	private String realmName, loginModuleName;
	private RalsaLorAuthenticator authenticator;
	private RalsaLorLoginModuleBase loginModule;
	private String onLoginUrl;

	/**
	 * Null until the first processing; SUCCESS and FAILURE are the states the other methods check.
	 */
	private AuthenticationResult result;
	private UserIdentity identity;
	/**
	 * shouldLogLoginActivity is set by handleCustomLoginOnSuccess and consumed by the next
	 * protected access in processRequest, so that login activity is logged once.
	 */
	private boolean identitySent = false, redirected = false, subscriptionsSent = false, shouldLogLoginActivity = false;
	private long expirationTimeInMillis = NEVER_EXPIRE;
	
	/**
	 * Starts with a null result, so the first processRequest call hands the request to the
	 * authenticator.
	 */
	public LoginContext(String realmName, String loginModuleName,
			RalsaLorAuthenticator authenticator,
			RalsaLorLoginModuleBase loginModule, String onLoginUrl) {
		this.realmName = realmName;
		this.loginModuleName = loginModuleName;
		this.authenticator = authenticator;
		this.loginModule = loginModule;
		this.onLoginUrl = onLoginUrl;
	}
	
	/** A login context that is already authenticated with the given identity.
	 * @param realmName Realm Name
	 * @param identity An already resolved user identity
	 * @param authenticator Ralsalor Authenticator associated with this login context
	 * @param loginModule Actual login module
	 */
	LoginContext(String realmName, UserIdentity identity,
			RalsaLorAuthenticator authenticator,
			RalsaLorLoginModuleBase loginModule, String onLoginUrl) {
		this.realmName = realmName;
		// The module name comes from the identity, not from a parameter.
		this.loginModuleName = identity.loginModule;
		this.authenticator = authenticator;
		this.loginModule = loginModule;
		this.onLoginUrl = onLoginUrl;
		this.identity = identity;
		// Preset to SUCCESS, so processRequest treats this context as logged in and never asks the
		// authenticator to process a new login.
		this.result = AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);
	}
	@Override
	protected LoginContext clone() throws CloneNotSupportedException {
		// super.clone is shallow: identity, result and the strings are shared by both copies,
		// while the authenticator and module are replaced by their own clones.
		LoginContext clone = (LoginContext)super.clone(); 
		clone.authenticator = null != authenticator ? authenticator.clone() : null;
		clone.loginModule = null != loginModule ? loginModule.clone() : null;
		return clone;
	}
	
	public RalsaLorAuthenticator getAuthenticator() {
		return authenticator;
	}
	
	public String getLoginModuleName() {
		return this.loginModuleName;
	}
	
	public RalsaLorLoginModuleBase getLoginModule() {
		return this.loginModule;
	}

	public String getRealmName() {
		return realmName;
	}
	
	public boolean isLoginSuccessfull() {
		// A null result, meaning nothing was processed yet, counts as not logged in.
		return result != null && result.getStatus() == AuthenticationStatus.SUCCESS;
	}
	
	/**
	 * Three paths: an already successful context re-checks protected requests with the
	 * authenticator, a failed context throws into the catch below, and any other state hands the
	 * request to the authenticator and, on success, to the login module.
	 */
	public AuthenticationResult processRequest(HttpServletRequest request, HttpServletResponse response, boolean isAccessToProtectedResource) {
		try{
			if (result != null && result.getStatus() == AuthenticationStatus.SUCCESS) {
				// Requests that are not for protected resources, and OAuth resource requests, get
				// a fresh SUCCESS without consulting the authenticator.
				if (isAccessToProtectedResource && !OAuthValidatorFilter.isOAuthResourceRequest()) { 
					// Writes the log entry deferred by handleCustomLoginOnSuccess on the first
					// protected access after it, then clears the flag so the entry is written only
					// once.
					if (shouldLogLoginActivity){
						logLoginActivity(request, false, isAccessToProtectedResource);
						shouldLogLoginActivity = false;
					}

					
					AuthenticationResult procResult = authenticator.processRequestAlreadyAuthenticated(request,response);
					switch (procResult.getStatus()) {
					// The stored result stays SUCCESS, so the login survives a one-way response;
					// the caller only sees that client interaction is needed.
					case SEND_RESPONSE_TO_CLIENT_ONE_WAY:
						return AuthenticationResult.createFrom(AuthenticationStatus.CLIENT_INTERACTION_REQUIRED);
					case CLIENT_INTERACTION_REQUIRED:
					case FAILURE:
						//don't repeat the challenged value. 
						result = procResult;
						return procResult;
					case REQUEST_NOT_RECOGNIZED:
						// A fresh result is returned while the stored SUCCESS is kept.
						return AuthenticationResult.createFrom(AuthenticationStatus.REQUEST_NOT_RECOGNIZED);
					// A SUCCESS from processRequestAlreadyAuthenticated also lands here; the
					// exception is caught below and turns the stored result into FAILURE.
					default:
						throw new IllegalStateException("Processing result "+procResult+" not expected.");
					}
				} else
					return AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);
			}  
			// FAILURE is final: the exception is caught below, which logs it and stores FAILURE
			// again.
			if(result!= null && result.getStatus()==AuthenticationStatus.FAILURE){
				throw new IllegalStateException("Request passed to a failed login configuration.") ;
			}else {
				logger.debug("processRequest", "Passing the request to the authenticator "+authenticator.getClass().getName());

				// Runs for a null result and for results such as CLIENT_INTERACTION_REQUIRED, so a
				// challenge round trip comes back through here until the authenticator reports
				// success.
				result = authenticator.processRequest(request,response,isAccessToProtectedResource);
				if (result.getStatus()==AuthenticationStatus.SUCCESS) {
					logger.debug("processRequest", "Calling the login module "+loginModule.getClass().getName());

					// invokeLoginModule may overwrite the SUCCESS just stored, for example with a
					// FAILURE when the module rejects the data.
					invokeLoginModule(authenticator.getAuthenticationData(),request, response);
				}
			}
		} catch(Throwable e) {
		
				logger.error(e, "processRequest", Messages.logger.loginReamlFailed, 
				loginModuleName, getRealCause(e).getLocalizedMessage());

			String errorDescription = "An error occurred while performing authentication using loginModule " + loginModuleName;
			logger.errorNoExternalization("processRequest", RalsalorErrors.AUTHENTICATION_ERROR.createErrorMessage(errorDescription));
			// Any Throwable, errors included, ends as a stored FAILURE, so every later call on
			// this context reaches the failure check.
			result = AuthenticationResult.createFrom(AuthenticationStatus.FAILURE);
		}

		return result;
	}

	/**
	 * Follows the cause chain to its innermost element and stops when a cause is null or points to
	 * itself; for a RuntimeException wrapping an IOException with no cause, the IOException is
	 * returned and its message is logged.
	 */
	private Throwable getRealCause(Throwable e) {
		Throwable cause = e.getCause();
		if (cause == null || cause == e)
			return e;
		else
			return getRealCause(cause);
	}

	/**
	 * Gives the authentication data to the login module and, on success, builds the identity,
	 * stores SUCCESS and sets the expiry; on failure it aborts the module and lets the
	 * authenticator decide the final result.
	 */
	void invokeLoginModule(Map<String,Object> authdata, HttpServletRequest request, HttpServletResponse response) {
		boolean success = false;
		String errorMessage = null;
		try {
			// An exception from login counts as a refusal; its message is kept and passed to
			// processAuthenticationFailure below.
			success = loginModule.login(authdata);
		} catch (Throwable e) {
			logger.debug(e, "invokeLoginModule", "Error logging in. Exception thrown: "+ExceptionUtils.getStackTrace(e));
			errorMessage = e.getMessage();
		}
		if (success ) {
			// The module must implement one of the two identity-creating interfaces; otherwise the
			// RuntimeException leaves this method, and processRequest turns it into FAILURE while
			// setAuthenticationData passes it on.
			if (loginModule instanceof RalsaLorLoginModule) {
				identity = ((RalsaLorLoginModule) loginModule).createIdenity(loginModuleName);
			} else if ( loginModule instanceof RalsaLorAuthLoginModule) {
				identity = ((RalsaLorAuthLoginModule) loginModule).createIdentity(loginModuleName);
			} else {
				throw new RuntimeException("Cannot create UserIdentity, because the login module does not implement one of: RalsaLorLoginModule, RalsaLorAuthLoginModule.");
			}

			// Device data is persisted only for device login modules and only when device tracking
			// is enabled, in the order device info, application association, certificate
			// association.
			if (loginModule instanceof DeviceAuthenticationLoginModule) {
				PlatformUsageService platformUsageService = (PlatformUsageService) RssBrokerUtils.getBeanFactory().getBean("platformUsageService");
				boolean deviceTrackingEnabled = platformUsageService.deviceTrackingEnabled();
				if (deviceTrackingEnabled) {
					persistDeviceInformation(identity, request);
					persistApplicationDeviceAssociation(identity, request);
					persistUserCertificateDeviceAssociation(identity, request);
				}
			}

			// Set only after the identity and device steps, so an exception in them leaves the
			// earlier result in place.
			result = AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);
			logger.debug("invokeLoginModule", "Created identity "+identity);
			long expirationPeriodInSeconds = getExpirationPeriodInSeconds();
			// With a configured period of 3600 seconds and a login at time T in milliseconds, the
			// expiry is T + 3,600,000; a period of NEVER_EXPIRE (-1) is stored as -1 rather than
			// used in the sum.
			this.expirationTimeInMillis = expirationPeriodInSeconds == NEVER_EXPIRE ? NEVER_EXPIRE : 
				System.currentTimeMillis() + expirationPeriodInSeconds * 1000; 
			if (getAuthenticationService().isAuditingRequired(loginModuleName)){
				RssBrokerUtils.getAudit().audit("Session started for user '"+identity.name+"'");
			}
		} else {
			logger.debug("invokeLoginModule", "Login module failed.");
			// This failure is preset so that it stands when the authenticator's failure handling
			// throws, or when request or response is null and the authenticator is not asked.
			result = AuthenticationResult.createFailureResult(new JSONObject(), "Login Module invocation failed, and autentication failure processing threw an exception"); 
			// The module is aborted before the authenticator handles the failure.
			loginModule.abort();
			if(request!=null && response!=null){
				try{
					// The authenticator may return any status, including SUCCESS, and its result
					// replaces the preset failure; only non-success results are logged as a
					// warning.
					result = authenticator.processAuthenticationFailure(request,response,errorMessage);
					if(result.getStatus() != AuthenticationStatus.SUCCESS) {
						// Authentication failed or Authentication Required returned by authenticator
						if(errorMessage==null)
							errorMessage = "login fail";
						logger.warn("invokeLoginModule", Messages.logger.authenticatorFailed_message, realmName, errorMessage); 
					}
				}
				catch(Exception e){
					logger.error(e, "invokeLoginModule", Messages.logger.authenticatorFailed);
				}
			}

		}
		}
	
	public AuthenticationResult setAuthenticationData(Map<String,Object> authenticationData,HttpServletRequest request, HttpServletResponse response) {
		// The authenticator's request processing is skipped and the data goes straight to the
		// login module; the returned result is the one invokeLoginModule stores.
		result = AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);
		invokeLoginModule(authenticationData,request, response);
		return result;
	}

	public UserIdentity getIdentity() {
		return identity;
	}

	public void logout() {
		// The session end is audited only for a successful login, but the module and authenticator
		// logout below runs in every state.
		if (result != null && result.getStatus() == AuthenticationStatus.SUCCESS) {
			logger.debug("logout", "Logout user "+ identity.name + " from "+loginModuleName);
			AuthenticationService service = getAuthenticationService();
			if (service != null && service.isAuditingRequired(loginModuleName)) {
				RssBrokerUtils.getAudit().audit("Session ended for user '"+identity.name+"'");
			}
			else {
				logger.debug("logout", "Logout from "+loginModuleName+" in state "+result+" Note: AuthenticationService is null.");
			}
		} else {
			logger.debug("logout", "Logout from "+loginModuleName+" in state "+result);
		}
		// If loginModule.logout throws, the identity stays set and the authenticator's logout is
		// skipped; the exception is logged and not rethrown.
		try{
			loginModule.logout();
			identity = null;
			if (authenticator instanceof LogoutAwareAuthenticator) {
				((LogoutAwareAuthenticator)authenticator).logout();
			}
		} catch (Exception e) {
			logger.error("logout", Messages.logger.unexpectedExceptionLogout, loginModuleName);
			logger.debug(e, "logout", e.getLocalizedMessage());
		}
	}

	boolean handleCustomLoginOnSuccess(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Callable with a null or SUCCESS result; any other stored status throws.
		if (result != null && result.getStatus() != AuthenticationStatus.SUCCESS) {
			throw new IllegalStateException("This method should not be invoked in state "+result);
		}

		// Redirects to the configured URL only on the first successful login; later calls fall
		// through to the authenticator.
		if (onLoginUrl != null && !redirected){
			response.sendRedirect(onLoginUrl);
			redirected = true;
			shouldLogLoginActivity = true;
			return true;
		}

		// Either branch that changes the response also marks the login activity for logging on the
		// next protected access in processRequest.
		if (authenticator.changeResponseOnSuccess(request,response)) {
			shouldLogLoginActivity = true;
			return true;
		}

		return false;
	}

	public AuthenticationService getAuthenticationService() {
		// Returns null when no bean factory is available; logout checks for null,
		// invokeLoginModule does not.
		BeanFactory factory = RssBrokerUtils.getBeanFactory();
	    if(factory != null){
	        return (AuthenticationService)factory.getBean("ralsalorAuthenticationService");
	    }
	    return null;
	}

	/**
	 * Adds this realm's identity, once, to the JSON response for a successful login, then for user
	 * realms may add push and SMS subscription data for the context device.
	 */
	public void addIdentityToJSONResponse(HttpServletRequest request,JSONObject response, ProtectedResource resource) {
		if (resource == null) {
			return;
		}
		if (result == null || result.getStatus() != AuthenticationStatus.SUCCESS) {
			return;// Security check failed.
		}

		if (!identitySent) {
			// Merges into an existing success object, so several realms' contexts each add their
			// own entry keyed by realm name.
			JSONObject success = (JSONObject) response.get(SUCCESS_KEY);
			if (success == null) {
				success = new JSONObject();
			}
			success.put(realmName, 
					JSObjectConverter.scriptableToJSON(identity.asScriptable()));
			response.put(SUCCESS_KEY, success);
			identitySent = true;
		}
		if (Services.getLoginService().isUserRealm(realmName)) {
			GadgetAPIRequestCoder.GadgetRequestInfo reqInfo = GadgetAPIRequestCoder.decodeGadgetRequestInfo(request);
			// Subscriptions are added again on every request whose handler path is "init", and
			// otherwise only until they have been sent once.
			if ((reqInfo != null && reqInfo.getHandlerPath() != null && "init".equals(reqInfo.getHandlerPath())) || !subscriptionsSent) {
				// try to add push subscriptions
				SecurityEntry deviceRealm = resource.getDeviceRealm();
				if (deviceRealm != null) {
					Device device = MobileClientData.getContextDevice(resource);
					if (device != null) {
						try {
							RalsalorApplicationEnvironmentRuntime appEnv = GadgetUtils.getApplicationEnvironmentFrom(request);
							UserIdentity userIdentity = AuthenticationContext.getCurrentContext().getIdentityForRealm(realmName);
							PushService pushService = Services.getPushService();
							// Subscription data is added only when the application is registered
							// with the push service; device subscriptions need its environment and
							// SMS subscriptions need a separate SMS environment.
							if (pushService.applicationExists(appEnv.getName())) {
								if (pushService.environmentExists(appEnv.getUniqueName())) {
									// Falls back to parsing the platform version out of the app
									// details header when the dedicated header is absent.
									String platformVersion = request.getHeader("x-wl-platform-version");
									if(platformVersion == null){
										String appDetailsHeader = request.getHeader("x-wl-app-details");
										platformVersion = GeneralUtil.getWLClientPlatformVersion(appDetailsHeader);
									}
									UserSubscriptionData.addSubscriptionDataToResponse(userIdentity,
											response, device, appEnv.getUniqueName(), platformVersion);
								}
								// only add SMS subscription data if an SMS environment exists for the application
								if (pushService.environmentExists(GadgetUtils.getSMSApplicationId(appEnv.getName()))) {
									UserSubscriptionData.addSMSSubscriptionDataToResponse(userIdentity, response, device, appEnv.getName());
								}
							}
						} catch (GadgetRuntimeException e) {
							logger.debug(e, "addIdentityToJSONResponse", e.getMessage());
						}
						// Set even when the application is not registered or a
						// GadgetRuntimeException was caught, so there is no retry except on an
						// "init" request.
						subscriptionsSent = true;
					}
				}
			}
		}
	}

	void addChallengeToComposite(JSONObject jsonResult,
			JSONObject compositeJsonResult) {
		// The challenge is stored under this realm's name, so challenges from several realms can
		// share one composite object.
		compositeJsonResult.put(realmName, jsonResult);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// This local variable hides the field of the same name, which is why the stored result is
		// read as this.result below.
		int result = 1;
		result = prime * result
				+ ((authenticator == null) ? 0 : authenticator.hashCode());
		result = prime * result + ((identity == null) ? 0 : identity.hashCode());
		result = prime * result + (identitySent ? 1231 : 1237);
		result = prime * result
				+ ((loginModule == null) ? 0 : loginModule.hashCode());
		result = prime * result
				+ ((loginModuleName == null) ? 0 : loginModuleName.hashCode());
		result = prime * result
				+ ((onLoginUrl == null) ? 0 : onLoginUrl.hashCode());
		result = prime * result
				+ ((realmName == null) ? 0 : realmName.hashCode());
		result = prime * result + (redirected ? 1231 : 1237);
		result = prime * result + ((this.result == null) ? 0 : this.result.hashCode());
		return result;
	}

	/**
	 * Get the device from the {@link UserIdentity} object.
	 * 
	 * @param identity
	 *            The {@link UserIdentity}
	 * @return The {@link Device} object.
	 */
	private Device getDeviceFromIdentity(UserIdentity identity) {
		// Reads the device from the identity's "mobileClientData" attribute; returns null when the
		// identity has no attributes map.
		Device device = null;
		Map<String, Object> attributes = identity.getAttributes();
		if (attributes != null) {
			MobileClientData mobileClientData = (MobileClientData) attributes.get("mobileClientData");
			device = mobileClientData.getDevice();
		}
		return device;
	}

	/**
	 * Records the device's id, OS and model together with the environment id of the request's
	 * application.
	 */
	private void persistDeviceInformation(UserIdentity identity, HttpServletRequest request) {
		Device device = getDeviceFromIdentity(identity);

		if (device != null) {

			PlatformUsageService platformUsageService = (PlatformUsageService) RssBrokerUtils.getBeanFactory().getBean("platformUsageService");

			String deviceId = device.getId();
			String deviceOs = device.getOs();
			String deviceModel = device.getModel();
			RalsalorApplicationEnvironmentRuntime appEnv = GadgetUtils.getApplicationEnvironmentFrom(request);

			platformUsageService.logDeviceInfo(deviceId, deviceOs, deviceModel, appEnv.getEnvironmentId());
		}
	}


	/**
	 * Links the device to the application and to the serial number from the user certificate
	 * realm's identity; if that realm's identity cannot be looked up, it logs and returns without
	 * saving.
	 */
	public void persistUserCertificateDeviceAssociation(UserIdentity identity, HttpServletRequest request) {
		UserIdentity userCertIdentity = null;

		try{
			userCertIdentity = AuthenticationContext.getCurrentContext().getIdentityForRealm(USER_CERT_REALM);
		}
		catch(Exception e){
			logger.debug(e, "persistUserCertificateDeviceAssociation", e.getMessage());
			return;
		}

		if (userCertIdentity != null && userCertIdentity.getAttributes() != null) {
			
			Device device = getDeviceFromIdentity(identity);
			String serialNumber = (String) userCertIdentity.getAttributes().get(CERTIFICATE_SERIAL_NUMBER);
			
			//if we have a certificate get its serial number and persist the association for this device and application
			if (serialNumber != null) {
				RalsalorApplicationEnvironmentRuntime appEnv = GadgetUtils.getApplicationEnvironmentFrom(request);
				PlatformUsageService service = (PlatformUsageService) RssBrokerUtils.getBeanFactory().getBean("platformUsageService");
				service.saveGadgetDeviceSerialNumber(device.getId(), appEnv.getName(), serialNumber);
			}
		}
	}
	
	/**
	 * Assuming we have a device record and an active application we associate
	 * this pairing and log it.
	 */
	private void persistApplicationDeviceAssociation(UserIdentity identity, HttpServletRequest request) {
		Device device = getDeviceFromIdentity(identity);
		if (device != null) {
			RalsalorApplicationEnvironmentRuntime appEnv = GadgetUtils.getApplicationEnvironmentFrom(request);
			PlatformUsageService platformUsageService = (PlatformUsageService) RssBrokerUtils.getBeanFactory().getBean("platformUsageService");
			platformUsageService.saveGadgetDeviceAssociation(device.getId(), appEnv.getName());
		}
	}

	/**
	 * Writes a "login" or "login-sso" activity entry to the gadget reports service when one is
	 * available.
	 */
	void logLoginActivity(HttpServletRequest req, boolean sso, boolean accessToProtected){
		String gadgetName = null;
		Environment env = null;

		String pathInfo = req.getPathInfo();
		// With a path of "/a/b/c", "a" becomes the gadget name and the environment is looked up
		// from "b"; with fewer than two segments, or a null lookup, the values "UNKNOWN" and
		// COMMON are used.
		if (pathInfo != null && pathInfo.contains("/")) {
			StringTokenizer tokenizer = new StringTokenizer(pathInfo, "/");
			if (tokenizer.countTokens()>=2) {
				gadgetName = tokenizer.nextToken();
				String environName = tokenizer.nextToken();
				env = Environment.get(environName);
			}
		}
		if (env == null) {
			gadgetName = "UNKNOWN";
			env = Environment.COMMON;
		}
		GadgetReportsService reportService = CoreServiceManager.getGadgetsReportService();
		if (reportService != null){
			
			// Get application version id
			String appVersion = req.getHeader("x-wl-app-version");
			if(appVersion == null){
				// A missing application version header is recorded as "-1".
				appVersion = "-1";
			}
			
			String ipAddress = req.getRemoteAddr();
			String userAgent = req.getHeader("user-agent"), 
			postDataCountry = null,
			postDataState = null;
			Device device = null;
			String deviceId = null, deviceOs = null, deviceModel = null;
			// The device is taken from the current context only for protected access; otherwise
			// the device fields stay null.
			if (accessToProtected)
				device = MobileClientData.getContextDevice();
			if (device != null){
				deviceId = device.getId();
				deviceOs = device.getOs();
				deviceModel = device.getModel();
			}
			String source = null;
			if (identity != null)
				source = identity.name;
			String activity = sso ? "login-sso" : "login"; 
			JSONObject deviceContext = SessionDeviceContext.getInstance().getDeviceContext();
			JSONObject appContext = SessionApplicationContext.getInstance().getAppContext();
			String sessionId = HttpSessionUtil.getSessionId(req, false);
			
			String analyticsIdFromHeader = AnalyticsSDK.extractGlobalTrackingId(req);
			reportService.logGadgetActivity(gadgetName, appVersion, env.getId(), activity, source, null, 
					null, null, analyticsIdFromHeader, userAgent, sessionId, ipAddress, deviceId, 
					deviceOs, deviceModel, postDataCountry, null, deviceContext, appContext);
		}
	}
	
	/**
	 * Passes the SSO return step to the module only when it handles device SSO events; otherwise
	 * nothing happens.
	 */
	public void performSsoStep() {
		if(loginModule!=null && loginModule instanceof DeviceSSOEventHandler ){
			((DeviceSSOEventHandler)loginModule).handleSSOReturnStep();
		}
	}
	

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LoginContext other = (LoginContext) obj;
		if (authenticator == null) {
			if (other.authenticator != null)
				return false;
		} else if (!authenticator.equals(other.authenticator))
			return false;
		if (identity == null) {
			if (other.identity != null)
				return false;
		} else if (!identity.equals(other.identity))
			return false;
		if (identitySent != other.identitySent)
			return false;
		if (loginModule == null) {
			if (other.loginModule != null)
				return false;
		} else if (!loginModule.equals(other.loginModule))
			return false;
		if (loginModuleName == null) {
			if (other.loginModuleName != null)
				return false;
		} else if (!loginModuleName.equals(other.loginModuleName))
			return false;
		if (onLoginUrl == null) {
			if (other.onLoginUrl != null)
				return false;
		} else if (!onLoginUrl.equals(other.onLoginUrl))
			return false;
		if (realmName == null) {
			if (other.realmName != null)
				return false;
		} else if (!realmName.equals(other.realmName))
			return false;
		if (redirected != other.redirected)
			return false;
		if (result == null) {
			if (other.result != null)
				return false;
		} else if (!result.equals(other.result))
			return false;
		return true;
	}

	public long getExpirationTimeInMillis() {
		return expirationTimeInMillis;
	}
	
	public boolean isCrossSession() {
		// Always false for this class.
		return false;
	}

	/**
	 * Reads this module's configured expiration period, in seconds, from the login configuration;
	 * NEVER_EXPIRE means no expiry.
	 */
	private long getExpirationPeriodInSeconds() {
		BeanFactory factory = RssBrokerUtils.getBeanFactory();
		AuthenticationServiceBean authenticationService = (AuthenticationServiceBean)factory.getBean("ralsalorAuthenticationService");
		LoginConfigurationService loginConfigService = authenticationService.getLoginConfigurationService();
		return loginConfigService.getExpirationInSeconds(loginModuleName);
	}
	
	public void setIdentitySent(boolean identitySent) {
		// Clearing the flag makes addIdentityToJSONResponse add the identity to the next response
		// again.
		this.identitySent = identitySent;
	}

	/**
	 * Writes the whole context and its serializable references with Java serialization and returns
	 * them as Base64; an IOException is rethrown unchecked.
	 */
	public static String serializeToBase64(LoginContext loginContext) {
		ByteArrayOutputStream baos = null; 
		ObjectOutputStream oos = null;
		try {
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(loginContext);
			return Base64.encodeBase64String(baos.toByteArray());
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			// Closing the object stream also closes the byte array stream it wraps.
			IOUtils.closeQuietly(oos);
		}
	}
	
	/**
	 * Reverses serializeToBase64 through ObjectInputStreamWithCache; any failure while reading,
	 * including a class mismatch, is rethrown as a RuntimeException.
	 */
	public static LoginContext deserializeBase64LoginContext(String loginContextString) {
		byte[] data = Base64.decodeBase64(loginContextString);
		ObjectInputStreamWithCache ois = null;
		LoginContext loginContext = null;
		try {
			ois = new ObjectInputStreamWithCache(new ByteArrayInputStream(data));
			loginContext = (LoginContext)ois.readObject();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(ois);
		}
		return loginContext;
	}
}
