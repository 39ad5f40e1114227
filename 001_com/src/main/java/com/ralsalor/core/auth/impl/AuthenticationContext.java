/*
 * Keeps, for one HTTP session (or for one call when the configuration is session independent), the
 * map of login contexts keyed by login module name, and authenticates protected resources against
 * it. Static ThreadLocals carry the current context, request, response and a stack of protected
 * resources, so callers set them with setThreadContext or setInvocationThreadContext before the
 * work and clear them with clearThreadContext afterwards. pushCurrentResource walks a resource's
 * security steps through checkAuthentication, which reuses, creates or takes over SSO login
 * contexts and gathers challenges, while processRequest re-checks the held contexts for an
 * endpoint request. When a client id is given, the map is loaded from a LoginContextStore by
 * getOrCreateAuthenticationContext and written back by closeAuthenticationContext. valueUnbound
 * logs out of all realms and destroys the plugins.
 */
package com.ralsalor.core.auth.impl;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions;
import com.ralsalor.analytics.MobileUsersEvent;
import com.ralsalor.analytics.SecurityValidationEvent;
import com.ralsalor.authorization.endpoint.authorization.AuthorizationStoreException;
import com.ralsalor.authorization.endpoint.authorization.LoginContextStore;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.core.auth.api.ForceLogoutHandler;
import com.ralsalor.core.auth.api.ProtectedResource;
import com.ralsalor.core.auth.schema.DirectUpdateModeType;
import com.ralsalor.core.util.HttpSessionUtil;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.Services;
import com.ralsalor.integration.model.AdapterSessionContainer;
import com.ralsalor.integration.services.api.PlatformUsageService;
import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.AuthenticationStatus;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.RalsaLorAuthenticationException;
import com.ralsalor.server.auth.api.RalsaLorLoginModuleBase;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;
import com.ralsalor.server.util.ProjectLocal;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.mozilla.javascript.Scriptable;

/**
 * Implements HttpSessionBindingListener because it is stored as a session attribute, so the
 * servlet container calls valueUnbound when that attribute is removed or the session ends.
 */
public class AuthenticationContext implements HttpSessionBindingListener {

	public static final String MSG_LOGIN_FAILED = "Login Failed";
	/**
	 * Key of the outer object in failure JSON, which has the shape {key: {realmName: detail}}; the
	 * detail is LOGIN_FAILED_MESSAGE when the login context returned no JSON.
	 */
	private static final String WL_AUTHENTICATION_FAILURE = "WL-Authentication-Failure";
	/**
	 * A single static instance, built once in the static block and placed as the detail in every
	 * failure response that has no JSON of its own.
	 */
	private static final JSONObject LOGIN_FAILED_MESSAGE;
	static {
		LOGIN_FAILED_MESSAGE = new JSONObject();
		LOGIN_FAILED_MESSAGE.put("reason", MSG_LOGIN_FAILED); //$NON-NLS-1$
	}

	/**
	 * MessageFormat pattern: the doubled single quotes print as single quotes, {0} is the resource
	 * id and {1} is the realm name.
	 */
	private static final String ERROR_UNAUTHENTICATED_REALM = "The resource ''{0}'' should only be accessed when authenticated in realm ''{1}''."; //$NON-NLS-1$
	private static final String WL_AUTHENTICATION_CONTEXT_ATTRIBUTE = "wl-authentication-context";
	private static final String AUTHENTICATION_CONTEXT_ORIGIN = "AuthenticationContext";

	protected final static RalsalorServerLogger logger = new RalsalorServerLogger(AuthenticationContext.class, RalsalorLogger.MessagesBundles.CORE);
	
	/**
	 * Login module names (not realm names) that returned a challenge with JSON in the current
	 * security step. processRealms clears it at the start of each step. A later challenge without
	 * JSON removes these modules from loginContexts.
	 */
	private List<String> realmsInWaitingState = new ArrayList<String>();

	/**
	 * Context bound to the running thread; null on threads that have not called setThreadContext,
	 * which valueUnbound uses to detect a background call.
	 */
	private static ThreadLocal<AuthenticationContext> currentContext = new ThreadLocal<AuthenticationContext>();

	private final LoginConfigurationServiceBean loginConfigService;

	private HttpSession session;

	/**
	 * Keyed by login module name, so realms that share a module share one context. As a
	 * ConcurrentHashMap it rejects null keys and values. createLoginContexts replaces the whole
	 * map with the one read from the store.
	 */
	private Map<String, LoginContext> loginContexts = new ConcurrentHashMap<String,LoginContext>();

	/**
	 * At most one plugin per class, created lazily in getContextPlugin under a lock on this map,
	 * and destroyed and cleared in valueUnbound.
	 */
	protected final Map<Class, AuthenticationContextPlugin> plugins = new HashMap<Class, AuthenticationContextPlugin>();

	/**
	 * Per-thread stack of nested protected resources. setThreadContext creates it,
	 * pushCurrentResource and setInvocationThreadContext push, popCurrentResource pops, and
	 * clearThreadContext removes it.
	 */
	protected static ThreadLocal<Stack<ProtectedResource>> resourceStack = new ThreadLocal<Stack<ProtectedResource>>();

	private static ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<HttpServletRequest>();
	private static ThreadLocal<HttpServletResponse> currentResponse = new ThreadLocal<HttpServletResponse>();

	// OAuth information
	private ThreadLocal<Boolean> oauthEnabled = new ThreadLocal<Boolean>() {
			// Defaults to false so get() never returns null. The flag is per thread although the
			// field is per instance, so one session context shared by two threads can be
			// OAuth-enabled on one of them only.
			protected Boolean initialValue() {
					return false;
			}
	};
	/**
	 * Non-null only when set by getOrCreateAuthenticationContext(String, String); together with
	 * sessionId it lets valueUnbound turn OAuth on for a background call.
	 */
	private String clientId;
	private String sessionId;

	private ProjectLocal projectLocal;
	private LoginContextStore loginContextStore;
	/**
	 * Number of OAuth calls currently using this session-bound context, changed only under the
	 * session lock. The first call loads the store and the last one to close drops it.
	 */
	private int concurrentInstancesCount = 0;

	public static AuthenticationContext createDummyContext (){
		return new DummyAuthenticationContext();
	}

	/**
	 * With a session and session-bound mode, the lookup and creation happen under the session
	 * lock, so two concurrent requests on the same session get the same instance. Otherwise a new
	 * context that is stored nowhere is returned on every call.
	 */
	public static AuthenticationContext getOrCreateAuthenticationContext(HttpSession session){
		AuthenticationServiceBean authService = (AuthenticationServiceBean) RssBrokerUtils.getBeanFactory().getBean("ralsalorAuthenticationService");
		AuthenticationContext context;
		if (session != null && !isSessionIndependent()){

			Object lock = HttpSessionUtil.getSessionLock(session);
			synchronized (lock) {
				context = (AuthenticationContext)session.getAttribute(WL_AUTHENTICATION_CONTEXT_ATTRIBUTE);
				if (context == null) {
					context = new AuthenticationContext(authService.getLoginConfigurationService(), session);
					session.setAttribute(WL_AUTHENTICATION_CONTEXT_ATTRIBUTE, context);
				}
			}
		}
		else {
			context = new AuthenticationContext(authService.getLoginConfigurationService(), null);
		}

		return context;
	}

	/**
	 * Requires the request ThreadLocal to be set, or throws. It turns OAuth on for this thread
	 * when clientId is non-null and then loads the login contexts. Each call should be matched by
	 * closeAuthenticationContext, which stores the contexts and decrements the shared count.
	 */
	public static AuthenticationContext getOrCreateAuthenticationContext(String sessionId, String clientId){
		HttpServletRequest req = getCurrentRequest();
		if (req == null) {
			throw new RuntimeException("Request should be set before calling getOrCreate");
		}
		HttpSession session = HttpSessionUtil.getSession(req);
		AuthenticationContext context = getOrCreateAuthenticationContext(session);

		context.oauthEnabled.set(clientId != null);
		context.sessionId = sessionId;
		context.clientId = clientId;
		// load the login contexts from the attribute store
		context.loadLoginContextsFromAttributeStore();

		return context;
	}

	/**
	 * In session-independent mode a fresh store is read on every call. In session-bound mode only
	 * the first concurrent user loads. For example, the first request finds a count of 0, loads
	 * and leaves the count at 1; a second request finds 1, reuses the loaded map and raises the
	 * count to 2.
	 */
	private void loadLoginContextsFromAttributeStore(){
		if (!oauthEnabled.get()) return;
		if (isSessionIndependent())
			createLoginContexts(sessionId, clientId);
		else{
			Object lock = HttpSessionUtil.getSessionLock(session);
			synchronized (lock) {
				if (concurrentInstancesCount == 0)
					createLoginContexts(sessionId, clientId);

				concurrentInstancesCount++;
			}
		}
	}

	/**
	 * Mirror of loading. Continuing the example, the second close stores the map and drops the
	 * count from 2 to 1, and the first close stores it again and drops the count from 1 to 0,
	 * which clears the store reference. If the request's session is already invalidated, it
	 * returns without storing or decrementing.
	 */
	private void storeLoginContextsToAttributeStore(){
		if (!oauthEnabled.get()) return;

		if (isSessionIndependent())
			storeLoginContextsSessionIndependent();
		else{
			// If the session was already invalidated, its information may be gone, so return silently
			if (getCurrentRequest() != null && getCurrentRequest().getSession(false) == null)
				return;

			Object lock = HttpSessionUtil.getSessionLock(session);
			synchronized (lock) {
				storeLoginContexts();

				concurrentInstancesCount--;
				if (concurrentInstancesCount == 0)
					cleanLoginContexts();
			}
		}
	}

	private void storeLoginContextsSessionIndependent() {
		storeLoginContexts();
	}

	private void cleanLoginContexts(){
		loginContextStore = null;
	}

	/**
	 * Chooses the store keyed by client id alone in session-independent mode, and by client id and
	 * session id otherwise. The map is then replaced by the store's map, so entries added earlier
	 * (such as the standby context from the constructor) are no longer held. Store errors are
	 * logged and rethrown unchecked.
	 */
	private void createLoginContexts(String sessionId, String clientId) {
		try
		{
			if (isSessionIndependent()) {
				loginContextStore = new LoginContextStore(clientId, loginConfigService);
			} else {
				loginContextStore = new LoginContextStore(clientId, sessionId, loginConfigService);
			}
			loginContexts = loginContextStore.getLoginContexts();
		}
		catch (AuthorizationStoreException e)
		{
			logger.error(e, "createLoginContexts", Messages.logger.loginContextStoreCreationFailure);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Leaves loginConfigService null and no session set; used for the subclass returned by
	 * createDummyContext.
	 */
	protected AuthenticationContext() {
		loginConfigService = null;
	}

	/**
	 * Captures the creating thread's ProjectLocal so valueUnbound can restore it when the
	 * container calls it on another thread.
	 */
	private AuthenticationContext(LoginConfigurationService loginConfigService, HttpSession session) {
		logger.debug(AUTHENTICATION_CONTEXT_ORIGIN, "Create authentication context"); //$NON-NLS-1$

		this.loginConfigService = (LoginConfigurationServiceBean) loginConfigService;
		this.session = session;
		this.projectLocal = ProjectLocal.get();

		// Add Facebook login context.
		String facebookRealm = null;
		// Takes the first realm key that matches the prefix test, in the order getRealmKeys
		// returns them; no match means no standby context is added.
		for (String key : this.loginConfigService.getRealmKeys()) {
			if (key.startsWith("facebook.")) {
				facebookRealm = key;
				break;
			}
		}

		if (facebookRealm != null) {
			String facebookLoginModule = loginConfigService.getLoginModuleName(facebookRealm);
			Map<String, String> options = new HashMap<String, String>();
			// The option key and its empty value are passed to createLoginContext as given.
			// setUserIdentity with a null identity later drops such a context through
			// removeLoginContext while it has not succeeded.
			options.put("wl.auth.standby", "");
			this.loginContexts.put(facebookLoginModule,
					this.loginConfigService.createLoginContext(facebookRealm, options));
			logger.debug(AUTHENTICATION_CONTEXT_ORIGIN,
					"Added facebook login context for the realm " + facebookRealm + " to the new authentication context.");
		}
	}

	/**
	 * Writes the whole map to the store. It needs loginContextStore to have been set by
	 * createLoginContexts, and store errors are logged and rethrown unchecked.
	 */
	private void storeLoginContexts()
	{
		try
		{
			loginContextStore.storeLoginContexts(loginContexts);
		}
		catch (AuthorizationStoreException e)
		{
			logger.error(e, "loadLoginContexts", Messages.logger.authorizationStoreError, "store");
			throw new RuntimeException(e);
		}
	}

	/**
	 * In session-independent mode no session attribute is ever unbound, so valueUnbound is called
	 * directly to destroy the plugins; its realm logout is skipped in that mode. The finally block
	 * removes the OAuth flag so a pooled thread does not carry it into its next request.
	 */
	public void closeAuthenticationContext() {
		try {
			storeLoginContextsToAttributeStore();
			if (isSessionIndependent()) // We should explicitly call plugins.destroy
				valueUnbound(null);
		} finally {
			oauthEnabled.remove();
		}
	}

	public void valueBound(HttpSessionBindingEvent event) {
		// we don't have to do anything here
	}

	/**
	 * The method is called when the session is removed either invalidated by the application, session destroyed on serialization, timeout, server shutdown etc.
	 * When a backchannel associated with an anonymous session invalidates the session, the ThreadLocal contexts are not set. This case is handled here and
	 * implies OAuth is enabled.
	 * @param event The event
	 */
	public void valueUnbound(HttpSessionBindingEvent event) {
		logger.debug("valueUnbound", "Destroy authentication context");
		// ProjectLocal.set reports whether this call installed the value, so the finally block
		// unsets it only in that case and leaves an outer caller's value alone.
		boolean projectLocalIsSetByMe = ProjectLocal.set(projectLocal);
		try{
			//if the current context is null, this is an invocation on a background thread (by Session listener) and ThreadLocals were not set
			boolean isBackground = (getCurrentContext() == null);
			if (isBackground) {
				 setThreadContext(this);
				 // Both ids being set means the context was created for OAuth, so the flag is
				 // restored on this thread.
				 if (clientId != null && sessionId != null)
						oauthEnabled.set(true);
			}

			// Only session-bound contexts log out here.
			if (!isSessionIndependent()) // logout LoginContexts from all realms
				logoutFromAllRealms(isBackground);

			if (isBackground){
				// clear values set for background at the end of method
				clearThreadContext();
				oauthEnabled.remove();
			}

			// Each plugin's failure is logged on its own, so a throwing plugin does not stop the
			// rest from being destroyed; the map is then cleared in the finally block.
			for (AuthenticationContextPlugin plugin : plugins.values()) {
				try {
					plugin.destroy();
				} catch (Throwable e) {
					logger.error(e, "valueUnbound", Messages.logger.destroyOfPluginType, plugin.getClass().getName());
				}
			}
		} finally{
			plugins.clear();
			if(projectLocalIsSetByMe)
				ProjectLocal.unset();
		}
	}

	/**
	 * Each entry is removed before its logout, so the map ends empty even when a logout throws.
	 * The adapter session logout is skipped on background calls, and failures are logged at debug
	 * level only.
	 */
	private void logoutFromAllRealms(boolean isBackground){
		Iterator<Map.Entry<String, LoginContext>> iterator = loginContexts.entrySet().iterator(); 
		while (iterator.hasNext()){
			LoginContext loginContext = iterator.next().getValue();
			iterator.remove();
			try {
				loginContext.logout();
				if (!isBackground)
					AdapterSessionContainer.getSession().logoutFromLoginModule(loginContext.getLoginModuleName());
			} catch (Throwable e) {
				logger.debugWithI18N("logoutFromAllRealms", Messages.logger.logoutFailed, loginContext.getLoginModuleName());
			}
		}
	}

	/**
	 * Removing the attribute makes the container call valueUnbound. Without a session there is no
	 * attribute, so valueUnbound is called directly.
	 */
	public void destroy() {
		if(session != null){
			Object lock = HttpSessionUtil.getSessionLock(session);
			synchronized (lock) {
				session.removeAttribute(WL_AUTHENTICATION_CONTEXT_ATTRIBUTE);
			}
		}
		else {
			valueUnbound(null);
		}
	}

	// Methods for thread local set/clear
	public static void setThreadContext(AuthenticationContext ctx) {
		// An existing resource stack is kept, so repeated calls on one thread share a stack; only
		// a missing stack is created.
		currentContext.set(ctx);
		Stack<ProtectedResource> stack = resourceStack.get();
		if (stack == null) {
			stack = new Stack<ProtectedResource>();
			resourceStack.set(stack);
		}
	}

	public static void setInvocationThreadContext(AuthenticationContext ctx, ProtectedResource currentResource, HttpServletRequest request, HttpServletResponse response) {
		// Unlike pushCurrentResource, the resource is pushed without running any realm checks.
		setThreadContext(ctx);
		resourceStack.get().push(currentResource);
		currentRequest.set(request);
		currentResponse.set(response);
	}

	public static void clearThreadContext() {
		// oauthEnabled is an instance ThreadLocal, so it is not cleared here;
		// closeAuthenticationContext and valueUnbound remove it.
		currentContext.remove();
		resourceStack.remove();
		currentRequest.remove();
		currentResponse.remove();
	}

	public static AuthenticationContext getCurrentContext() {
		return currentContext.get();
	}

	public static HttpServletRequest getCurrentRequest() {
		return currentRequest.get();
	}

	public static HttpServletResponse getCurrentResponse() {
		return currentResponse.get();
	}

	public static void setCurrentRequest(HttpServletRequest request) {
	        currentRequest.set(request);
	}

	public static void setCurrentResponse(HttpServletResponse response) {
	        currentResponse.set(response);
	}

	public static String getCurrentClientId(){
		AuthenticationContext ctx = getCurrentContext();
		if (ctx != null)
			return ctx.clientId;
		else
			return null;
	}

	public static HttpSession getCurrentSession() {
		// Without a thread context it falls back to the current request's session, and returns
		// null when no request is set either.
		AuthenticationContext ctx = getCurrentContext();
		if (ctx != null) {
			return ctx.session;
		} else {
			HttpServletRequest req = getCurrentRequest();
			return req == null ? null : HttpSessionUtil.getSession(req);
		}

	}

	/**
	 * Called by endpoint servlet to process the incoming request.
	 * Composes the JSON object describing the authentication state of the user.
	 * Returns the composed SUCCESS or CLIENT_INTERACTION_REQUIRED result.
	 *
	 * @param request
	 *            The request
	 * @param response
	 *            The response
	 * @return JSON Object with Collection of challenges as expected by the Client
	 * @throws IOException
	 * @throws ServletException
	 */
	synchronized AuthenticationResult processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		// Collects the JSON challenges of every context that needs client interaction, so they can
		// be sent to the client in one response.
		JSONObject compositeJsonResult = new JSONObject();
		Iterator<Map.Entry<String, LoginContext>> iterator = loginContexts.entrySet().iterator(); 
		while (iterator.hasNext()) {
			Map.Entry<String, LoginContext> entry = iterator.next();
			String loginModule = entry.getKey();
			LoginContext loginContext = entry.getValue();
			// For a module with an SSO device identity, a successful session context whose
			// identity has no matching SSO record is dropped through the iterator and skipped, as
			// shouldIgnoreLoginContextFromSession decides.
			if (canUseSso(loginModule)) {
				// Check the SSO DAO for a more up to date login context
				AuthenticationServiceBean authService = (AuthenticationServiceBean) Services.getAuthService();
				LoginContext ssoLoginContext = authService.getSsoDao().getLoginContext(getSsoDeviceIdentity(loginModule), loginModule);
				if (shouldIgnoreLoginContextFromSession(loginContext, ssoLoginContext)) {
					iterator.remove();
					continue;
				}
			}
			
			// Passes false as the third argument, while checkAuthentication passes true.
			AuthenticationResult currentResult = loginContext.processRequest(request, response, false);
			JSONObject currentJsonResult = currentResult.getJson();
			switch( currentResult.getStatus() ) {
			case SUCCESS: // One of currently authenticated realms has returned success
				SecurityValidationEvent.reportEvent(loginContext, request, true,
						ServerNetworkTransactions.SecurityValidationCode.AUTHORIZATION_SUCCESS);
				MobileUsersEvent.reportEvent(clientId, loginContext, request);
				logger.debug("processRequest", MessageFormat.format("Authentication succeeded: realm: {0}", loginModule));
				saveOrUpdateSsoLoginContext(loginModule, loginContext);
				// A true result means the custom handler redirected or changed the response, so
				// processing stops with an exception that carries no result; otherwise the loop
				// moves on to the next context.
				boolean redirectedOrChanged = loginContext.handleCustomLoginOnSuccess(request, response);
				if(redirectedOrChanged) {
					throw new RalsaLorAuthenticationException();
				} else {
					continue; 
				}
			case FAILURE: // One of currently authenticated realms has returned failure. 
				// The failed context is removed and the failure returns at once, so contexts later
				// in the iteration are not processed for this request.
				loginContexts.remove( loginModule );
				SecurityValidationEvent.reportEvent(loginContext, request, false,
						ServerNetworkTransactions.SecurityValidationCode.AUTHORIZATION_FAILED);
				logger.debug("processRequest", MessageFormat.format("Authentication failed: realm: {0}", loginModule));
				JSONObject failure = new JSONObject();
				failure.put(loginContext.getRealmName(), currentJsonResult == null ? LOGIN_FAILED_MESSAGE : currentJsonResult);
				JSONObject json = new JSONObject();
				json.put(WL_AUTHENTICATION_FAILURE, failure);

				// Return the failure
				currentResult.setJson(json);
				return currentResult;

			case CLIENT_INTERACTION_REQUIRED: // One of currently authenticated realms requires client interaction.
				SecurityValidationEvent.reportEvent(loginContext, request, false,
						ServerNetworkTransactions.SecurityValidationCode.AUTHORIZATION_FAILED_CLIENT_INTERACTION_REQUIRED);

				logger.debug("processRequest", "Client interaction required, return the response to the client.");
				AuthenticationResult result = AuthenticationResult.createFrom(AuthenticationStatus.CLIENT_INTERACTION_REQUIRED);
				// A challenge without JSON returns a bare result at once and discards challenges
				// gathered so far. With JSON, the challenge is merged and the case falls through
				// into the empty default, so the loop continues.
				if(currentJsonResult == null) {
					// JSON response is optional
					return result;
				} else {
					loginContext.addChallengeToComposite(currentJsonResult, compositeJsonResult);
				}
			default:
				// REQUEST_NOT_RECOGNIZED is ignored here
			}
		}

		// If any challenge was received from the currently authenticated sub-realm,
		// send it to the client, otherwise return success
		AuthenticationResult result;
		// For example, with context A at SUCCESS and context B at CLIENT_INTERACTION_REQUIRED with
		// JSON, the composite holds B's challenge and the result is {"challenges": {...}}. With
		// every context successful the composite stays empty and SUCCESS is returned.
		if (compositeJsonResult.isEmpty()) {
			result = AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);
		} else {
			result = AuthenticationResult.createFrom(AuthenticationStatus.CLIENT_INTERACTION_REQUIRED);
			JSONObject jsonResult = new JSONObject();
			jsonResult.put("challenges", compositeJsonResult);
			result.setJson(jsonResult);
		}
		return result;
	}

	/**
	 * Returns true if the successful login context from the current HTTP session has no matching identity in the SSO device context.
	 */
	private boolean shouldIgnoreLoginContextFromSession(LoginContext loginContext, LoginContext ssoLoginContext) {
		// For example, with a successful session context for identity X, an SSO record for Y gives
		// true, no SSO record gives true, and an SSO record for X gives false. A missing or
		// unsuccessful session context always gives false.
		return loginContext != null && loginContext.isLoginSuccessfull() &&
				(ssoLoginContext == null || !ssoLoginContext.getIdentity().equals(loginContext.getIdentity()));
	}
	
	private void saveOrUpdateSsoLoginContext(String loginModule, LoginContext loginContext) {
		// Saves only when the module has an SSO device identity, that is when the device module is
		// configured and its context has succeeded.
		if (canUseSso(loginModule)) {
			AuthenticationServiceBean authService = (AuthenticationServiceBean) Services.getAuthService();
			authService.getSsoDao().saveOrUpdateLoginContext(getSsoDeviceIdentity(loginModule), loginContext);
		}
	}

	public void addIdentitiesToResponse(HttpServletRequest request, JSONObject response, ProtectedResource resource) {
		// Each held context adds its identity in map iteration order, which a ConcurrentHashMap
		// does not tie to insertion order.
		for (LoginContext context : loginContexts.values()) {
			context.addIdentityToJSONResponse(request, response, resource);
		}

	}
	
	/**
	 * Returns the plugin only when device tracking is enabled and getInstance succeeds; otherwise
	 * returns null, with a getInstance failure logged at debug level.
	 */
	private PlatformUsageServicePlugin getPlatformUsageServicePluginForInternalUserSave() {
		PlatformUsageService platformUsageService = (PlatformUsageService) RssBrokerUtils.getBeanFactory().getBean("platformUsageService");
		if(platformUsageService.deviceTrackingEnabled()) {
			PlatformUsageServicePlugin platformUsagePlugin = null;
			try {
				platformUsagePlugin = PlatformUsageServicePlugin.getInstance();
				return  platformUsagePlugin;
			} catch (Exception e) {
				logger.debug(e, "getPlatformUsageServicePluginForInternalUserSave", "Could not obtain platform service plugin. Internal username not persisted.");
				return null;
			}
		}		
		return null;
	}

	void saveInternalUserName(ProtectedResource resource) {

		PlatformUsageServicePlugin platformUsagePlugin = getPlatformUsageServicePluginForInternalUserSave();
		// Nothing is saved without a plugin, after the name was already saved, or for a null
		// resource; because of the iteration order, which matching context is last is not fixed.
		if (platformUsagePlugin != null && !platformUsagePlugin.internalUsernameHasBeenSaved() && resource != null) {
			Iterator<LoginContext> loginIterator = loginContexts.values().iterator();
			LoginContext contextForSavingUserName = null;
			boolean isUserRealm = false;
			boolean isDefaultRealm = false;
			while (loginIterator.hasNext()) {
				LoginContext context = loginIterator.next();

				String realmName = context.getRealmName();
				isUserRealm = Services.getAuthService().getLoginConfigurationService().isUserRealm(realmName);
				isDefaultRealm = Services.getAuthService().getLoginConfigurationService().isDefaultRealm(realmName);

				// Only user realms other than the default realm are used;
				// a later match overwrites an earlier one.
				if (isUserRealm && !isDefaultRealm) {
					contextForSavingUserName = context;
				}
			}

			if (contextForSavingUserName != null) {
					platformUsagePlugin.saveInternalUserName(contextForSavingUserName, resource);
			}
		} 
	}

	public boolean shouldSaveInternalUserName(ProtectedResource resource) {
		PlatformUsageServicePlugin platformUsagePlugin = getPlatformUsageServicePluginForInternalUserSave();
		
		if (platformUsagePlugin != null && !platformUsagePlugin.internalUsernameHasBeenSaved() && resource != null) {
			// Returns whatever the plugin reports when it starts the save; false when there is no
			// plugin, the name is already saved, or the resource is null.
			return platformUsagePlugin.checkAndStartInternalUserNameProgress();
		}
		
		return false;
	}
	
	void pushCurrentResource(ProtectedResource resource) {
		// A null resource is pushed too, so a later popCurrentResource stays paired, but it skips
		// the realm checks.
		resourceStack.get().push(resource);
		if(resource == null) {
			return;
		}

		JSONObject challenges = processRealms(resource);
		handleChallenges(challenges);
	}

	private void handleChallenges(JSONObject challenges) {
		// Empty challenges return normally; otherwise all challenges go to the caller in one
		// exception.
		if(!challenges.isEmpty()) {
			AuthenticationResult result = AuthenticationResult.createFrom(AuthenticationStatus.CLIENT_INTERACTION_REQUIRED);
			JSONObject jsonResult = new JSONObject();
			jsonResult.put("challenges", challenges);
			result.setJson(jsonResult);
			throw new RalsaLorAuthenticationException(result);
		}
	}

	/**
	 * Steps run in order, and every test of a step is checked even after one fails, so all
	 * challenges of that step are gathered. The next step runs only if all succeeded. For example,
	 * with steps [[A, B], [C]], if A succeeds and B challenges, step one ends with B's challenge
	 * and C is never checked.
	 */
	private JSONObject processRealms(ProtectedResource resource) {
		List<SecurityTestArray> securityTests = resource.getSecuritySteps();
		JSONObject challenges = new JSONObject();
		int step = 1;
		for (SecurityTestArray securityTestsStep : securityTests) {
			realmsInWaitingState.clear();
			boolean canMove2NextBatch = true;
			for (SecurityEntry currentTest : securityTestsStep) {
				String realm = currentTest.getName();
				logger.debug("processRealms", "Autheticating realm: " + realm + " with step:" + step + " for resource: " + resource.getResourceId());
				// Comparing by reference against the resource's user realm entry marks only that
				// exact entry as the user realm, which enables SSO and login activity logging for
				// it.
				LoginContext currentLogincontext = checkAuthentication(realm, challenges, resource.getUserRealm() == currentTest, currentTest.getMode());
				if (!currentLogincontext.isLoginSuccessfull()) {
					canMove2NextBatch = false;
				}
			}
			if (canMove2NextBatch == false) {
				break;
			}
			step++;
		}
		return challenges;
	}

	/**
	 * Always throws, either RalsaLorAuthenticationException after sending the error or
	 * RuntimeException when sending fails.
	 */
	private void sendError(int code, String message) {
		try {
			// Uses the response ThreadLocal, so a response must be set on this thread.
			currentResponse.get().sendError(code, message);
			throw new RalsaLorAuthenticationException();
		} catch (IOException e) {
			throw new RuntimeException("Failed sending error code to the client.", e);
		}
	}

	void popCurrentResource() {
		// Tolerates a thread that has no stack; a pop on an empty stack still throws
		// EmptyStackException.
		if( (resourceStack == null) || (resourceStack.get() == null) ) {
			return;
		}

		resourceStack.get().pop();
	}

	public static ProtectedResource getCurrentResource() {
		// Requires setThreadContext on this thread, and throws EmptyStackException when nothing
		// was pushed.
		return resourceStack.get().peek();
	}

	/**
	 * Synchronized on this context, like processRequest, so the two never change loginContexts at
	 * the same time. Returns the login context used for the realm, or throws
	 * RalsaLorAuthenticationException when the realm failed or sent a challenge without JSON.
	 */
	private synchronized LoginContext checkAuthentication(String realmName, JSONObject compositeResult, boolean isUserRealm, DirectUpdateModeType directUpdateModeType) {

		String loginModule = null;

		// On a lookup error tryGetLoginModule sends 403 and throws, so this method never continues
		// with an unresolved module.
		loginModule = tryGetLoginModule(realmName, loginModule);
		
		HttpServletRequest request = currentRequest.get();
		
		LoginContext loginContext = loginContexts.get(loginModule);
		// Without a request no login can run, so only an already successful context is accepted.
		if(request == null) {
			// Perform login request in background(asynchronous) mode without processing of request
			return checkBackgroundTaskAuthentication(realmName, loginContext);
		}
		
		HttpServletResponse response = currentResponse.get();

		LoginContext ssoLoginContext = null;
		// SSO is consulted only for the resource's user realm, and only when the device module has
		// a successful context.
		if (isUserRealm && canUseSso(loginModule)) {
			// Check the SSO DAO for a more up to date login context
			AuthenticationServiceBean authService = (AuthenticationServiceBean) Services.getAuthService();
			ssoLoginContext = authService.getSsoDao().getLoginContext(getSsoDeviceIdentity(loginModule), loginModule);
			if (shouldIgnoreLoginContextFromSession(loginContext, ssoLoginContext)) {
				removeLoginContext(loginContext);
				loginContext = null;
			}
		}
		
		if (loginContext == null) {
			// Takes over the SSO context: it is stored under the module, its SSO step is performed
			// and its activity is logged, and it is returned without calling processRequest.
			if (isUserRealm && canUseSso(loginModule) && ssoLoginContext != null) {
				loginContexts.put(loginModule, ssoLoginContext);
				ssoLoginContext.performSsoStep();
				
				ssoLoginContext.logLoginActivity(request, true, true);
				return ssoLoginContext;
			}
			
			// The mode option is added only when a mode is given; login passes null, so its
			// contexts get an empty options map.
			Map<String, String> options = new HashMap<String, String>();
			if(directUpdateModeType != null) {
				options.put("mode", directUpdateModeType.value());
			}

			loginContext = loginConfigService.createLoginContext(realmName, options);
			logger.debug("checkAuthentication", "Start the authentication for realm " + realmName);
			loginContexts.put(loginModule, loginContext);
		}
		
		// check the result of this part of authentication flow
		AuthenticationResult result = loginContext.processRequest(request, response, true);
		switch (result.getStatus()) {
			case SUCCESS: // This login context has succeeded, no interaction from the client is required.
				if (isUserRealm) {
					loginContext.logLoginActivity(request, false, true);
					
					// The context that just authenticated is saved back, since a pending session
					// context may hold a different identity than a stored SSO context.
					saveOrUpdateSsoLoginContext(loginModule, loginContext);
				}
				
				break;
	
			case FAILURE: // This login context has failed. Remove the failed realm and stop the authentication.
				loginContexts.remove( loginModule );
				logger.debug("checkAuthentication", "Authentication failed without client interaction.");
				JSONObject failure = new JSONObject();
				failure.put(realmName, result.getJson() == null ? LOGIN_FAILED_MESSAGE : result.getJson());
				JSONObject json = new JSONObject();
				json.put(WL_AUTHENTICATION_FAILURE, failure);

				// Return the failure
				result.setJson(json);
				throw new RalsaLorAuthenticationException(result);
	
			case CLIENT_INTERACTION_REQUIRED: // The client interaction is required.

				logger.debug("checkAuthentication", "Client interaction required.");
				// Without a JSON response the realms waiting in this step are dropped and the result is returned at once.
				if(result.getJson() == null) {
					for(String realm: realmsInWaitingState) {
						loginContexts.remove(realm);
					}
					throw new RalsaLorAuthenticationException(result);
				}
				// Records the login module name, which the removal above uses as a map key.
				realmsInWaitingState.add(loginModule);
				loginContext.addChallengeToComposite(result.getJson(), compositeResult);
				break;
			case REQUEST_NOT_RECOGNIZED: {
				// Ignoring the request is allowed only for a context that has already logged in.
				if( !loginContext.isLoginSuccessfull() ){
					throw new IllegalStateException("realm " + realmName + " is not allowed to ignore request to a protected resouce in a non-success state");
				}
				break;
			}
	
			default:
				throw new IllegalStateException("Login context has returned result " + result + ". It is not expected on this phase.");
		}

		return loginContext;
	}

	private boolean canUseSso(String loginModule) {
		// True only when a device login module is configured for this module and that device
		// module's context has succeeded on this session.
		return getSsoDeviceIdentity(loginModule) != null;
	}
	
	private UserIdentity getSsoDeviceIdentity(String ssoLoginModule) {
		String deviceLoginModule = loginConfigService.getDeviceLoginModuleForSso(ssoLoginModule);
		if (deviceLoginModule != null) {
			return getIdentityForLoginModule(deviceLoginModule);
		}
		return null;
	}

	/**
	 * sendError always throws, so on a lookup error this method never returns, and the parameter
	 * value is never what it returns.
	 */
	protected String tryGetLoginModule(String realmName, String loginModule) {
		try {
			loginModule = loginConfigService.getLoginModuleName( realmName );
		}catch (Exception e) {
			logger.errorNoExternalization("checkAuthentication", e.getLocalizedMessage());
			sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
		}
		return loginModule;
	}

	/**
	 * Requires a current resource and an already successful context, and throws a runtime error
	 * otherwise, naming the resource and realm.
	 */
	private LoginContext checkBackgroundTaskAuthentication(String realmName, LoginContext loginContext){		
		ProtectedResource protectedResource = getCurrentResource();
		if (protectedResource == null )
			throw new RuntimeException("Attempt to authenticate in asynchronous context.");
		if( (loginContext == null) || (!loginContext.isLoginSuccessfull()) )
			throw new RuntimeException(MessageFormat.format(ERROR_UNAUTHENTICATED_REALM, protectedResource.getResourceId(), realmName));
		return loginContext;
		
	}

	/**
	 * Returns null when there is no current resource or it has no user realm, and throws when that
	 * realm has no successful context.
	 */
	UserIdentity getUserIdentityForCurrentResource() {

		ProtectedResource resource = resourceStack.get().peek();

		// Identity resolution depends on the current resource;
		// it is null if there is no current resource or no user realm
		SecurityEntry securityEntry = resource == null ? null : resource.getUserRealm();
		String realm = securityEntry == null ? null : securityEntry.getName();
		if (realm == null) {
			return null; // A resource may not have a realm protection at all
		}
		UserIdentity identity = getIdentityForRealm( realm );
		if(identity == null) {
			throw new IllegalStateException("Environment identity is null or not proven for realm " + realm);
		}
		return identity;

	}

	/**
	 * Throws for a realm missing from the configuration, and returns null when the realm's module
	 * has no successful context.
	 */
	public UserIdentity getIdentityForRealm(String realm) {
		String loginModule = loginConfigService.getLoginModuleName( realm );
		if ( loginModule == null ){
			throw new IllegalArgumentException("The realm '" + realm + "' not defined in the authentication configuration."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return getIdentityForLoginModule(loginModule);
	}

	private UserIdentity getIdentityForLoginModule(String loginModule) {		
		LoginContext login = loginContexts.get(loginModule);
		return login != null && login.isLoginSuccessfull() ? login.getIdentity() : null;
	}

	Map<String, UserIdentity> getAllIdentities(){
		// Has one entry per configured realm key, with a null value for realms not logged in;
		// getIdentityForRealm throws for a key that has no module.
		Map<String, UserIdentity> res = new HashMap<String, UserIdentity>();
		for (String key : loginConfigService.getRealmKeys()) {
			res.put(key, getIdentityForRealm(key));
		}
		return res;
	}

	/**
	 * Runs one realm outside any resource: no user-realm SSO handling and no mode option. Any
	 * challenge is thrown through handleChallenges.
	 */
	public void login( String realmName ){
		JSONObject challenges = new JSONObject();
		checkAuthentication(realmName, challenges, false, null);
		handleChallenges(challenges);
	}

	public void logout( ) {

		// Uses the current resource's user realm; no resource or no user realm makes the call a
		// logged no-op.
		ProtectedResource resource = resourceStack.get().peek();

		String resourceRealm = resource == null || resource.getUserRealm() == null ? null : resource.getUserRealm().getName();
		if (resourceRealm == null) {
			logger.debug("logout", "logout request ignored because no resource realm defined for the resource."); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		logout( resourceRealm );
	}

	/**
	 * Explicitly logout the user from the specified authentication realm. This method may be called from a adapter java code
	 * @param realmName the name of the realm
	 */
	public void logout( String realmName ){

		// removeLoginModule returns false when no context is held for the module; a fresh context
		// is then created so a module implementing ForceLogoutHandler can still log out. Any error
		// in that path is only logged at debug level.
		String loginModuleName = loginConfigService.getLoginModuleName( realmName );

		boolean logoutSuccess = removeLoginModule(loginModuleName, true);

		// Fall back to a forced logout for login modules implementing ForceLogoutHandler
		if ( !logoutSuccess ){
			logger.debug("logout", "Logout may have failed. Will try force logout if applicable"); //$NON-NLS-1$ //$NON-NLS-2$
			try {
				
				LoginContext ctx = loginConfigService.createLoginContext(realmName, null);
				RalsaLorLoginModuleBase loginModule = ctx.getLoginModule();
				if (loginModule instanceof ForceLogoutHandler) {
					logger.debug("logout", "Trying to force a logout for realm"); //$NON-NLS-1$ //$NON-NLS-2$
					loginModule.logout();
				}
				else {
					logger.debug("logout", "Login module does not support forced logout"); //$NON-NLS-1$ //$NON-NLS-2$
				}
					
			}
			catch (Throwable t){
				logger.debug("logout", "Attempt to force logout failed"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * Logout from all realms.
	 * Implies shouldRemoveSsoIdentity
	 */
	public void logoutAll() {
		// The keys are copied to an array first, so removals inside the loop do not affect the
		// iteration.
		Set<String> names = loginContexts.keySet();
		for (String name : names.toArray(new String[names.size()])) {
			removeLoginModule(name, true);
		}
	}

	public JSONObject setUserIdentity(String realmName, Scriptable jsIdentity) {

		// Never filled in, so every call that does not throw returns an empty object.
		JSONObject loginResponse = new JSONObject();
		
	
		String loginModule = loginConfigService.getLoginModuleName(realmName);
		if ( loginModule == null ){
			throw new IllegalArgumentException("Realm '" + realmName + "' not defined in the authentication configuration."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		LoginContext loginContext = loginContexts.get(loginModule);
		
		// if the identity is null, the request asks to log out the user, or cancel standby
		if (jsIdentity == null) {
			logger.debug("setUserIdentity", "Logout current user from realm "+realmName);
			// A successful context gets a full logout, including deletion of its SSO record; an
			// unsuccessful one is only dropped from the map.
			if (loginContext != null) {
				if (loginContext.isLoginSuccessfull()) {
					removeLoginModule(loginModule, true);
				} else { // Remove from standby
					removeLoginContext(loginContext);
				}
			}
		}
		else {
		
			if (loginContext != null && loginContext.isLoginSuccessfull())
			{
				throw new IllegalStateException("Cannot change identity of an already logged in user in realm '" + realmName + //$NON-NLS-1$
						"'. The application must logout first.");
			}
	
			if (loginContext == null) {
				loginContext = loginConfigService.createLoginContext(realmName, null);
				loginContexts.put(loginModule, loginContext);
			}
			
			// The flag is added with value 1 only when the script object lacks it, so a value set
			// by the caller is kept.
			if(!jsIdentity.has("isUserAuthenticated", jsIdentity)){
				//should add the flag 'isUserAuthenticated' to the identity for authentication from JS
				jsIdentity.put("isUserAuthenticated", jsIdentity, 1);
			}
			
			Map<String, Object> authData = new HashMap<String, Object>();
			authData.put("jsIdentity", jsIdentity);
	
			AuthenticationResult result;
			
			result = loginContext.setAuthenticationData(authData, currentRequest.get(), currentResponse.get());
			logger.debug("setUserIdentity", "Setting JS user identity for realm '"+realmName+"': "+result);
	
			// Any status other than SUCCESS is logged and ends in an exception that carries no
			// result.
			if ( result.getStatus() != AuthenticationStatus.SUCCESS ){
				logger.error("setUserIdentity", Messages.logger.errorSettingActiveUser, realmName);
				throw new RalsaLorAuthenticationException();
			}

			saveOrUpdateSsoLoginContext(loginModule, loginContext);
		}

		return loginResponse;
	}

	/**
	 * The SSO record is deleted first, then the context is removed and logged out. The adapter
	 * session logout runs only when a thread context is set. Returns true only if a context was
	 * held for the module.
	 */
	boolean removeLoginModule( String loginModule, boolean shouldRemoveSsoIdentity ){
		if (shouldRemoveSsoIdentity && canUseSso(loginModule)) {
			// Remove the SSO identity before removing the session information.
			AuthenticationServiceBean authService = (AuthenticationServiceBean) Services.getAuthService();
			authService.getSsoDao().deleteLoginContext(getSsoDeviceIdentity(loginModule), loginModule);
		}
		
		LoginContext ctx = loginContexts.remove( loginModule );
		if( ctx != null ){
			ctx.logout();
			if (getCurrentContext() != null)
				AdapterSessionContainer.getSession().logoutFromLoginModule(loginModule);			
			return true;
		}
		return false;
	}

	synchronized void addLoginContext( LoginContext loginContext ){
		// Only a finished, successful context is accepted, and an existing context for the same
		// module is never replaced.
		if( (loginContext == null) || (!loginContext.isLoginSuccessfull()) ){
			throw new IllegalArgumentException("the login context is either null or not finished.");
		}
		String loginModule = loginContext.getLoginModuleName();
		if( loginContexts.get(loginModule) != null )
			throw new IllegalStateException("Attempt to replace login context for loginModule " + loginModule);
		loginContexts.put(loginModule, loginContext);
	}

	void removeLoginContext( LoginContext loginContext ) {
		String key = null;
		// Matches by reference, not equals, and throws when the context is not in the map.
		for (Map.Entry<String, LoginContext> entry : loginContexts.entrySet()) {
			if (entry.getValue() == loginContext) {
				key = entry.getKey();
				break;
			}
		}

		if (key != null) {
			loginContexts.remove(key);
		} else {
			throw new IllegalStateException("Login context not found in the authentication context."); //$NON-NLS-1$
		}
	}

	<T extends AuthenticationContextPlugin> T getContextPlugin(Class<T> cls) {
		AuthenticationContextPlugin plugin;
		// The lock on the map makes creation once-only per class. Plugins are built with their
		// no-arg constructor, and construction failures are wrapped in a RuntimeException.
		synchronized (plugins) {
			plugin = plugins.get(cls);
			if (plugin == null) {
				try {
					plugin = cls.newInstance();
					plugin.setAuthenticationContext(this);
					// add plugin to set only when it is created.
					plugins.put(cls, plugin);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}

			}
			plugin = cls.cast(plugin);
		}

		return cls.cast(plugin);
	}

	public Collection<LoginContext> getLoginContexts() {
		// A live view of the map's values, so later additions and removals show through.
		return loginContexts.values();
	}
	
	public Map<String, Long> getSuccessfulRealms() {
		Map<String, Long> result = new HashMap<String, Long>();
		LoginContext currentLoginContext = null;
		for(Map.Entry<String, LoginContext> loginContextMapEntry : this.loginContexts.entrySet()) {
			currentLoginContext = loginContextMapEntry.getValue();
			if(currentLoginContext.isLoginSuccessfull()) {
				String loginModuleName = currentLoginContext.getLoginModuleName();
				// Every realm alias of a successful module gets that module's expiration time; for
				// example, module M mapped to realms R1 and R2 gives {R1: t, R2: t}.
				List<String> aliasRealms = loginConfigService.getRealmsOfLoginModule(loginModuleName);
				for(final String realmName: aliasRealms) {
					result.put(realmName, currentLoginContext.getExpirationTimeInMillis());
				}
			}
		}
		return result;
	}
	
	public static boolean isSessionIndependent(){
		// Read from the configuration on every call rather than cached, so every check reflects
		// the current setting.
		return RalsalorConfiguration.getInstance().isSessionIndependent();
	}
	
}
