/*
 * Runs adapter procedures under the authentication service and manages push notification devices,
 * event-source subscriptions and tags for the calling client. Procedure calls start at
 * invokeProcedure, testBackendProcedure or invokeDynamicProcedure and pass through
 * invokeProcedureInternal, which may lower a missing security test in development mode and wraps
 * the call in accessResource. From there they go to callProcedure, which audits the call and
 * assigns a request id, and then to callProcedureInternal, which opens the adapter connection and
 * invokes the procedure. While a procedure runs, its procedure, connection and request id sit in
 * static thread-locals, and its full context is mapped under the request id so that
 * setCurrentContextFromRequestId can rebuild it on a thread. Both are restored afterwards so
 * nested calls work. The push methods take the device id from the client context and the user from
 * an explicit argument or the realm identity, then hand storage to the push service.
 */
package com.ralsalor.integration.services.impl;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.common.Utils;
import com.ibm.pushworks.server.core.api.PushService;
import com.ibm.pushworks.server.entities.PushDevice;
import com.ibm.pushworks.server.entities.PushSubscription;
import com.ibm.pushworks.server.entities.PushTag;
import com.ralsalor.adapters.http.HTTP;
import com.ralsalor.adapters.rest.api.MFPServerOAuthException;
import com.ralsalor.adapters.rest.api.impl.AdaptersImpl;
import com.ralsalor.adapters.sql.SQLQuery;
import com.ralsalor.adapters.sql.SQLStoredProcedure;
import com.ralsalor.common.js.util.JSObjectConverter;
import com.ralsalor.common.lang.Version;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.DynamicProcedureType;
import com.ralsalor.core.Messages;
import com.ralsalor.core.auth.api.ProtectedAction;
import com.ralsalor.core.auth.api.ProtectedResource;
import com.ralsalor.core.auth.ext.MobileClientData;
import com.ralsalor.core.auth.impl.AuthenticationContext;
import com.ralsalor.core.auth.impl.AuthenticationServiceBean;
import com.ralsalor.core.auth.impl.ClientData;
import com.ralsalor.core.auth.impl.OAuthValidatorFilter;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.Services;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.integration.model.Adapter;
import com.ralsalor.integration.model.ConnectionManager;
import com.ralsalor.integration.model.Procedure;
import com.ralsalor.integration.model.ProcedureInvoker;
import com.ralsalor.integration.model.RequestIdGenerator;
import com.ralsalor.integration.notification.EventSource;
import com.ralsalor.integration.services.api.AdapterManager;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.RalsaLorAuthenticationException;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;
import com.ralsalor.server.integration.api.BackendTestService;
import com.ralsalor.server.integration.api.DataAccessService;
import com.ralsalor.server.integration.api.EventSourceQName;
import com.ralsalor.server.integration.api.InvocationResult;
import com.ralsalor.server.integration.api.ProcedureQName;
import com.ralsalor.server.util.ProjectLocal;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.mozilla.javascript.Scriptable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implements both service interfaces in one bean. adapterManager and authenticationService arrive
 * through setters and are dereferenced without checks, so they must be set before any call. The
 * procedure context lives in static thread-locals that all instances share.
 */
public class DataAccessServiceImpl implements DataAccessService, BackendTestService {
    private static final RalsalorServerLogger logger = new RalsalorServerLogger(DataAccessServiceImpl.class, RalsalorLogger.MessagesBundles.CORE);

    private AdapterManager adapterManager;
    private AuthenticationServiceBean authenticationService;  
    /**
     * Supplies ids for calls that arrive without one; it belongs to this instance, unlike the
     * static thread-locals below.
     */
    private final RequestIdGenerator requestIdGenerator = new RequestIdGenerator();

    /**
     * Connection of the procedure now running on this thread. callProcedureInternal sets and
     * restores it around each call, and setCurrentContextFromRequestId copies it from a stored
     * request context.
     */
    private static final ThreadLocal<Object> currentConnection = new ThreadLocal<Object>();
    
    /**
     * Request id of the procedure running on this thread; it is also the key under which the
     * call's full context is mapped in ProjectLocal.
     */
    private static final ThreadLocal<Long> currentRequestId = new ThreadLocal<Long>();
    
    /**
     * Procedure running on this thread, exposed through getCurrentProcedure.
     */
    private static final ThreadLocal<Procedure> currentProcedure =  new ThreadLocal<Procedure>();

    @Autowired
    private OAuthValidatorFilter oauthFilter;
    /**
     * Builds and sends the HTTP adapter request used when a JavaScript-side call arrives as an
     * OAuth resource request.
     */
    @Autowired
    private AdaptersImpl adaptersImpl;

    public void setAdapterManager(AdapterManager adapterManager) {
        this.adapterManager = adapterManager;
    }
    public void setAuthenticationService(final AuthenticationServiceBean authenticationService) {
    	this.authenticationService = authenticationService;
    }

    /**
     * Precondition: a request id must be set on this thread, because unboxing an unset (null) Long
     * to long throws NullPointerException.
     */
    public static long getCurrentRequestId() {
    	return currentRequestId.get();
    }
    
    /**
     * Returns null when no procedure is running on this thread.
     */
    public static Procedure getCurrentProcedure() {
    	return currentProcedure.get();
    }

    /**
     * Sets on this thread the context of the procedure call that runs under the request id (its procedure,
     * connection and authentication), as the calls back of a Node.js adapter's process need it.
     */
    public static void setCurrentContextFromRequestId(long requestId) {
        // The stored array has the layout written by callProcedureInternal: procedure, connection,
        // authentication context, protected resource, request, response. The casts rely on that
        // order. When nothing is mapped under the id, the thread keeps whatever it already had.
        Object[] context = (Object[]) ProjectLocal.get().getRequestContext(requestId);
        if (context != null) {
            currentProcedure.set((Procedure) context[0]);
            currentConnection.set(context[1]);
            currentRequestId.set(requestId);
            AuthenticationContext.setInvocationThreadContext((AuthenticationContext) context[2], (ProtectedResource) context[3],
                    (HttpServletRequest) context[4], (HttpServletResponse) context[5]);
        }
    }

    /**
     * Removes only the three thread-locals; the authentication invocation context set by
     * setCurrentContextFromRequestId is left in place.
     */
    public static void clearCurrentContext() {
        currentProcedure.remove();
        currentConnection.remove();
        currentRequestId.remove();
    }
    /*
     ******************************************************************************
     *  Invoke Procedure
     ******************************************************************************
     */

    private static void logError(Exception e, Procedure procedure) {
		// Builds one error report and sends it to the error handler rather than the normal log.
		// The report holds the localized header, the procedure's qualified name, the parameters
		// label, the exception message, its cause and the full stack trace.
		StringBuilder errorBuilder = new StringBuilder();
		errorBuilder.append(logger.getFormatter().format(Messages.logger.invokingProcedureError));
		errorBuilder.append(procedure.getQualifiedName().toString());
		errorBuilder.append(logger.getFormatter().format(Messages.logger.parameters));
		errorBuilder.append("\n");
		errorBuilder.append(e.getMessage());
		errorBuilder.append("\n");
		errorBuilder.append(logger.getFormatter().format(Messages.logger.causedBy) + e.getCause());			
		StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);
		// Printing into a StringWriter captures the stack trace as text so it can be appended to
		// the report.
		e.printStackTrace(pw);
		errorBuilder.append(sw.toString());
		
		String errorDescription = errorBuilder.toString();
		
		
		logger.errorToErrorHandler("logError", errorDescription);
	}

	/**
	 * Entry point for callers that hold parameters as a JSON string. A missing procedure, or a
	 * string that does not parse as a JSON array, is logged and returned as an error result
	 * instead of thrown. No request id is passed on, so callProcedure generates a fresh one.
	 */
	public InvocationResult invokeProcedure(ProcedureQName procedureQName, String parameters) {
        Procedure procedure;
        JSONArray paramArray;
        InvocationResult res;
        try {
            procedure = adapterManager.getProcedure(procedureQName);

            if (procedure == null) {
                throw new RuntimeException("Procedure " + procedureQName.toString() + " does not exist.");
            }

            // A null parameter string is treated as an empty argument list.
            if (parameters == null) {
                parameters = "[]";
            }
            paramArray = JSONArray.parse(parameters);
        } catch (Exception e) {
            // log and return error
        	logger.error(e, "invokeProcedure", Messages.logger.cannotInvokeProcedure, procedureQName);
            return InvocationResult.createFromException(e);
        }

        // Runs outside the try, so failures during invocation are handled by
        // invokeProcedureInternal. It turns most of them into results but rethrows authentication
        // and OAuth exceptions.
        res = invokeProcedureInternal(procedure, JSObjectConverter.jsonToScriptable(paramArray), null);
        return res;
    }

    /**
     * Reuses the caller's request id. The connection is therefore opened and looked up under that
     * id, and any request context already mapped under it is put back when the call ends. A
     * missing procedure yields an error result without logging.
     */
    public InvocationResult invokeProcedure(ProcedureQName procedureQName, JSONArray procedureParameters, long requestId) {
        final Procedure procedure = adapterManager.getProcedure(procedureQName);
        if (procedure == null) {
            return InvocationResult.createFromException(new RuntimeException("Procedure " + procedureQName.toString() + " does not exist."));
        }
        // Return result to adapter
        InvocationResult res = invokeProcedureInternal(procedure, JSObjectConverter.jsonToScriptable(procedureParameters), requestId);

        return res;
    }
    /**
     * Runs an ad hoc backend request against the named adapter using a throwaway procedure. The
     * type picks the invoker, and any other type throws. connectAsActiveUser is copied onto the
     * procedure, so the connection manager opens the connection accordingly.
     */
    public InvocationResult testBackendProcedure(String adapterName, DynamicProcedureType type, JSONArray procedureParameters, boolean connectAsActiveUser, int procedureTimeoutSeconds) {
    	ProcedureInvoker invoker;
    	switch (type) {
    	case HTTP:
    		invoker = new HTTP(true);
    		break;
    	case SQL_STATEMENT:
    		invoker = new SQLQuery(true);
    		break;
    	case SQL_STORED_PROCEDURE:
    		invoker = new SQLStoredProcedure();
    		break;
    	default:
    		throw new RuntimeException("Cannot test backend procedure of type " + type);
    	}
    	// Example: a type that prints as HTTP gives the name TestHTTPRequest.
    	String procedureName = "Test" + type + "Request";
    	Scriptable scriptableParameters = JSObjectConverter.jsonToScriptable(procedureParameters);
    	Procedure procedure = new Procedure();
    	procedure.setConnectAsActiveUser(connectAsActiveUser);
    	Adapter adapter = adapterManager.getAdapter(adapterName);
        // Passes a null request id, so a new one is generated. invokeDynamicProcedure marks the
        // procedure unprotected and non-public before running it.
        InvocationResult res = invokeDynamicProcedure(procedureName, adapter, null, invoker, scriptableParameters, procedure);

        return res;
    }
    /*
     ******************************************************************************
     * Push Notifications
     ******************************************************************************
     */

    public InvocationResult subscribeNotifications(EventSourceQName qName, String alias, String applicationId, String options, String phoneNumber, String userId) {
        // Subscribes the current device, or a phone number, to an event source. Runtime exceptions
        // pass through unchanged and any other Throwable is wrapped in RuntimeException, so
        // callers only see unchecked exceptions.
        try {
            EventSource eventSource = getEventSource(qName);
            
            // With both a user id and a phone number, subscribe directly using the phone number as device id
            if (userId != null && phoneNumber != null) {
            	// This path never calls accessResource, so the event source's protected resource
            	// is not consulted. The phone number serves as both device id and phone number,
            	// and the last argument is true.
            	return eventSource.subscribe(phoneNumber, userId, applicationId, alias, options, phoneNumber, true);
            }

            // Kept in a final local so the anonymous action below can capture it.
            final String deviceId = MobileClientData.getContextDeviceId();
            final ProtectedResource protectedResource = eventSource.getProtectedResource();

            // The action runs under the event source's protected resource; accessResource returns
            // the action's result, which is cast back to InvocationResult.
            return (InvocationResult) authenticationService.accessResource(protectedResource, new ProtectedAction() {
                public Object execute() throws Exception {
                	String resolvedUserId = userId;
                	// Both null and empty user ids fall back to the realm identity. A missing
                	// identity fails the subscription, and an identity without a name becomes the
                	// empty string.
                	if (resolvedUserId == null || resolvedUserId.isEmpty()) {
                        final UserIdentity identity =  authenticationService.getUserRealmIdentity();
                        if(identity == null) {
                            throw new RuntimeException("User identity unknown, subscribe to " + qName + " failed.");
                        }
                        resolvedUserId = identity.name;
                        if (resolvedUserId == null)
                        	resolvedUserId = "";
                	}
                    logger.debug("subscribeNotifications","Event source will subscribe with userId "+resolvedUserId+" deviceId "+deviceId+" appId "+applicationId);

                    return eventSource.subscribe(deviceId, resolvedUserId, applicationId, alias, options, phoneNumber, false);
                }
            });
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    @Deprecated
    public InvocationResult unsubscribeNotifications(EventSourceQName eventSourceQName, String transport, String phoneNumber, String userId){
    	// Form without an application id; passes null for it.
    	return unsubscribeNotifications(eventSourceQName, null, transport, phoneNumber, userId);
    }

    /**
     * Removal counterpart of subscribeNotifications, with the same direct phone-number path and
     * the same exception wrapping.
     */
    public InvocationResult unsubscribeNotifications(EventSourceQName qName, String applicationId, String transport, String phoneNumber, String userId){

        try {
            EventSource eventSource = getEventSource(qName);
            
            // With both a user id and a phone number, unsubscribe directly using the phone number as device id
            if (userId != null && phoneNumber != null) {
            	return eventSource.unsubscribe(phoneNumber, userId, applicationId, transport);
            }

            final String deviceId = MobileClientData.getContextDeviceId();

            final ProtectedResource protectedResource = eventSource.getProtectedResource();

            return (InvocationResult) authenticationService.accessResource(protectedResource, new ProtectedAction() {
                public Object execute() throws Exception {
                    String resolvedUserId = userId;
                    
                	// Unlike subscribeNotifications, only a null user id is resolved from the
                	// realm identity. An empty string is passed on as is, and an identity whose
                	// name is null passes null on.
                	if (resolvedUserId == null) {
	                    final UserIdentity identity =  authenticationService.getUserRealmIdentity();
	                    if(identity == null) {
	                        throw new RuntimeException("User identity unknown, unsubscribe from " + qName + " failed.");
	                    }
	                    resolvedUserId = identity.name;
                	}
                    logger.debug("unsubscribeNotifications","The event source unsubscribe with userId "+resolvedUserId+" and deviceId "+deviceId+" and applicationId "+applicationId);

                    return eventSource.unsubscribe(deviceId, resolvedUserId, applicationId, transport);
                }
            });
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Token-only form. Application id, platform version and environment id are all null, so
     * broadcast stays off and a new device's platform comes from the user agent.
     */
    public InvocationResult updateDeviceToken(String token) {
        return updateDeviceToken(null, token, null, null);
    }
    /**
     * Passes platformVersion on but no environment id, so a new device's platform comes from the
     * user agent.
     */
    public InvocationResult updateDeviceToken(String applicationId, String token, String platformVersion) {
    	return updateDeviceToken(applicationId, token, platformVersion, null);
    }
    /**
     * Registers the calling device with the push service or updates its stored record. Without a
     * device id in the client context, a warning is logged and an error result is returned at
     * once. Later exceptions are logged and folded into the result instead of propagating. userId,
     * applicationId and deviceId are put in the result only when a device is registered or updated
     * with the new token; an unchanged device gives a result with no data.
     */
    public InvocationResult updateDeviceToken(String applicationId, String token, String appUserId, String platformVersion, String envId) {
    	InvocationResult result = new InvocationResult();

        final String deviceId = MobileClientData.getContextDeviceId();
        if(deviceId == null) {
        	String error = logger.getFormatter().format(Messages.logger.clientDeviceIDUnknown);
        	result.addErrorMessage(error);
        	logger.warn("updateDeviceToken", Messages.logger.clientDeviceIDUnknown);
        	return result;
        }
        
        try {
        	PushService pushService = Services.getPushService();
        	// Devices are looked up by the part of applicationId before the first hyphen, while
        	// environment ids keep the full value. Example: "shop-android" gives appId "shop". An
        	// id without a hyphen, or null, is used unchanged.
        	String appId = (applicationId != null && applicationId.contains("-")) ? applicationId.substring(0, applicationId.indexOf("-")) : applicationId;
        	List<PushDevice> pushDevices = pushService.findDevices(appId, deviceId);
        	logger.debug("DataAccessServiceImpl.updateDeviceToken", "Total count of devices returned is = %d", pushDevices.size());
			PushDevice device = null;
			// Starts from the first returned device; the loop below can replace it.
			device = (pushDevices.size() > 0 ? pushDevices.get(0) : null);
			if (!pushDevices.isEmpty()) {
				logger.debug("UserSubscriptionData.addSubscriptionDataToResponse", "Printing devices obtained from database.");
				Iterator<PushDevice> devicesItr = pushDevices.iterator();
				while (devicesItr.hasNext()) {
					PushDevice currentDevice = devicesItr.next();
					logger.debug("DataAccessServiceImpl.updateDeviceToken", "PushDevice= " + currentDevice.toString());
					String currentEnvId = currentDevice.getEnvironmentId();
					logger.debug("DataAccessServiceImpl.updateDeviceToken", "Current EnvironmentId returned from iterating the list is: " + currentEnvId + "and environmentId of incoming request is: " + applicationId);
					// An exact environment-id match wins and ends the search. Otherwise the device
					// with the lexicographically greatest non-null environment id is kept.
					// Example: stored ids "shop-a1" and "shop-a2" with request id "shop-a3". The
					// first device stays when compared with itself, then
					// "shop-a1".compareTo("shop-a2") < 0 selects the second.
					if (currentEnvId != null && currentEnvId.equals(applicationId)) {
						logger.debug("DataAccessServiceImpl.updateDeviceToken", "Current environmentId returned from list is equal to environmentId of incoming request. Returning the match from list.");
						device = currentDevice;
						break;
					} else {
						if (device != null && currentEnvId != null && (device.getEnvironmentId() == null || device.getEnvironmentId().compareTo(currentEnvId) < 0)) {
							device = currentDevice;
						}
					}
				}
			}
			
			boolean enableBroadcast = false;
			// Broadcast is enabled only when the client version cut by getPrefix(3) compares at or
			// above 6.2.0; a null platformVersion leaves it off.
			if (platformVersion != null) {
				Version clientVersion = new Version(platformVersion);
				Version minsupportedVersionForPushBroadcast = new Version(
						"6.2.0");
				if ((clientVersion.getPrefix(3)
						.compareTo(minsupportedVersionForPushBroadcast)) >= 0) {
					enableBroadcast = true;
				}
			}

			String userAgent =  ClientData.getInstance().getUserAgent();
			// Cut to at most 254 characters before it is stored on the device.
			userAgent = truncateUserAgent(userAgent);
			String userId;
			
			// An explicit appUserId takes precedence over the realm identity. With neither, the
			// user id becomes the empty string, so the equals check below never sees null.
			if (appUserId != null && !appUserId.isEmpty()) {
				userId = appUserId;
			} else {
				final UserIdentity identity = authenticationService.getUserRealmIdentity();
				userId = (identity != null) ? identity.name : null;
			}
			
			if (userId == null)
				userId = "";

			// No stored device, so a new record is built with the short appId as application id
			// and the full applicationId as environment id. The platform comes from envId when
			// given, where unrecognised values map to null, and otherwise from the user agent.
			if (device == null) {
				device = new PushDevice();
				device.setApplicationId(appId);
				device.setEnvironmentId (applicationId);
				device.setDeviceId(deviceId);
				device.setUserId(userId);
				device.setUserAgent(userAgent);
				device.setToken(token);
				if (envId != null) {
					device.setPlatform(getPlatformFromEnvironment(envId));
				} else {
					device.setPlatform(Utils
							.getPlatformFromUserAgent(userAgent));
				}
				logger.debug("updateDeviceToken()", "Register for applicationId " + applicationId + " with deviceId " + deviceId + " and userId " + userId);

				// Registration is keyed by the full applicationId. The broadcast flag computed
				// above is passed only here, not on updates.
				pushService.registerDevice(applicationId, device,
						enableBroadcast, true, true);
				result.putData("userId", userId);
				result.putData("applicationId", applicationId);
				result.putData("deviceId", deviceId);
			} else {
				// When GadgetUtils.isSameVersion reports the stored environment id and the
				// request's applicationId as different, the stored one is replaced and saved
				// before the token check below.
				boolean sameVersion = GadgetUtils.isSameVersion(
						device.getEnvironmentId(), applicationId);
				if (!sameVersion) {
					logger.debug("DataAccessServiceImpl.updateDeviceToken",
							"Device environmentId and applicationId are different.");
					device.setEnvironmentId(applicationId);
					pushService.updateDevice(device.getEnvironmentId(), device,
							false);
				}
				logger.debug("updateDeviceToken()", "The user Id is " + userId);
				// Token, user agent and user id are rewritten and saved only when a token is given
				// and one of three things holds: the token differs from the stored one, the user
				// id changed, or the device's platform is Platform.A. For Platform.A, every call
				// with a token saves. A null token never changes the record here.
				if (token != null
						&& (!token.equals(device.getToken())
								|| device.getPlatform() == Platform.A || !userId
									.equals(device.getUserId()))) {
					device.setToken(token);
					device.setUserAgent(userAgent);
					device.setUserId(userId);
					logger.debug("updateDeviceToken()", "Updating device with environment " + device.getEnvironmentId() + " with deviceId " + device.getDeviceId() + " and userId " + device.getUserId());
					pushService.updateDevice(device.getEnvironmentId(), device,
							true);
					result.putData("userId", userId);
					result.putData("applicationId", applicationId);
					result.putData("deviceId", deviceId);
				}
			} 
		} catch (Exception e) {
			// Failures are logged under the unknown-device message key and returned through
			// updateFromException.
			logger.error(e, "updateDeviceToken", Messages.logger.clientDeviceIDUnknown);
			result.updateFromException(e);
		}

        
		return result;
    }
    
    /**
     * Form used by the shorter overloads. appUserId is null, so the user comes from the realm
     * identity.
     */
    public InvocationResult updateDeviceToken(String applicationId, String token, String platformVersion, String envId) {
    	return updateDeviceToken(applicationId, token, null, platformVersion, envId);
    }

    /**
     * Turns a missing event source into a RuntimeException naming it, which the subscribe methods
     * let propagate.
     */
    private EventSource getEventSource(EventSourceQName qName) {
        final EventSource eventSource = adapterManager.getEventSource(qName);
        if(eventSource == null) {
            throw new RuntimeException("Event source " + qName + " does not exist");
        }
        return eventSource;
    }
    
	/**
	 * Chooses how a call from the JavaScript side runs. Within an OAuth resource request it goes
	 * over HTTP through the adapter REST layer; otherwise it runs in process on this thread.
	 */
	private InvocationResult invokeProcedureInternalFromJS(final Procedure procedure, Scriptable parameters, Long requestId) throws ServletException, IOException {
		if (OAuthValidatorFilter.isOAuthResourceRequest()) {

			return invokeProcedureInternalUsingHTTPRequest(procedure, parameters);

		}
		return invokeProcedureInternal(procedure, parameters, requestId);
		
	}

	private InvocationResult invokeProcedureInternalUsingHTTPRequest(Procedure procedure, Scriptable parameters) throws ServletException, IOException {
    	
    	// Only a JSON array contributes arguments; any other converted value yields an empty
    	// argument list.
    	java.util.ArrayList<Object> lst = new java.util.ArrayList<Object>();
    	Object jsonArr = JSObjectConverter.scriptableToJSON(parameters);
    	if (jsonArr instanceof JSONArray) {
    		for (Object o : (JSONArray)jsonArr) {
    			lst.add(o);
    		}
    	}
    	
    	// Builds the adapter request from the adapter name, procedure name and arguments, executes
    	// it, and converts the JSON response back to a Scriptable. The whole response object
    	// becomes the result.
    	HttpUriRequest adapterReq = adaptersImpl.createJavascriptAdapterRequest(procedure.getAdapter().getName(), procedure.getName(), lst.toArray());
    	CloseableHttpResponse response = adaptersImpl.executeAdapterRequest(adapterReq);
        JSONObject responseJson = adaptersImpl.getResponseAsJSON(response);
        Scriptable json = JSObjectConverter.jsonToScriptable(responseJson);
        return new InvocationResult(json);
    }
	
    /**
     * Common path for every in-process invocation. It may lower the security test, and for OAuth
     * resource requests it validates the protected resource online. It then runs callProcedure
     * under accessResource. Authentication and OAuth exceptions are rethrown; Errors and other
     * exceptions become failed results. The outcome is logged at debug level with the first error
     * message and any failure.
     */
    private InvocationResult invokeProcedureInternal(final Procedure procedure, Scriptable parameters, Long requestId) {
        // Copied into a final local for the anonymous action below; null means callProcedure will
        // generate an id.
        final Long newRequestId = requestId;
        logger.debug("invokeProcedureInternal", "Procedure '" + procedure.getName() + "' invocation started."); //$NON-NLS-1

        InvocationResult res;
        
        boolean securityTestOverriden = false;
        String savedSecurityTest = null;
        
        try {
            // In development mode, a procedure without a security test is switched to
            // wl_unprotected for this call only. The previous value is saved so the finally block
            // can restore it even when the call throws.
            if (shouldSkipSecurity(procedure.getSecurityTest()))
            {
                savedSecurityTest = procedure.getSecurityTest();
            	procedure.setSecurityTest("wl_unprotected");
                logger.debug("invokeProcedureInternal", "procedure " + procedure.getName() + " default security was lowered to none."); //$NON-NLS-1
                securityTestOverriden = true;
          
            }
            final ProtectedResource protectedResource = procedure.getProtectedResource();
            // This runs before accessResource, so an MFPServerOAuthException thrown here is
            // rethrown by the handler below before the procedure runs.
            if (OAuthValidatorFilter.isOAuthResourceRequest()) {
            	OAuthValidatorFilter.performOnlineValidation(protectedResource);
            }

            // accessResource runs the action under the procedure's protected resource and returns
            // its InvocationResult.
            res = (InvocationResult) authenticationService.accessResource(protectedResource, new ProtectedAction() {
                public Object execute() throws Exception {
                    return callProcedure(newRequestId, procedure, parameters);
                }
            });
        } catch (RalsaLorAuthenticationException authenticationException) {
        	logger.debug("invokeProcedureInternal", "Procedure '" + procedure.getName() + "' invocation interrupted. Authentication required."); //$NON-NLS-1
            throw authenticationException;
        }  catch (MFPServerOAuthException oauthException) {
        	logger.debug("invokeProcedureInternal", "Procedure '" + procedure.getName() + "' invocation interrupted. OAuth exception thrown."); //$NON-NLS-1
            throw oauthException;
        } catch (Error e) {
        	logger.errorNoExternalization("invokeProcedureInternal", "Invocation of procedure '" + procedure.getName() + "' caused " + e); //$NON-NLS-1 //$NON-NLS-2 //$NON-NLS-3
              res = InvocationResult.createFromException(e);
          } catch (Exception e) {
        	logger.debug("invokeProcedureInternal", "Unexpected exception during invocation of procedure '" + procedure.getName() + "'." + e); //$NON-NLS-1 //$NON-NLS-2 //$NON-NLS-3
            res = InvocationResult.createFromException(e);
        } finally {
        	if (securityTestOverriden)
        	{
        		procedure.setSecurityTest(savedSecurityTest);
        	}
        }

        if (res.isSuccess()) {
            logger.debug("invokeProcedureInternal", "Procedure '" + procedure.getName() + "' invocation finished."); //$NON-NLS-1
        } else {
        	Throwable throwable = res.getFailure();
        	// Only the first error message is logged; an empty list logs an empty string.
        	String errorMessage = res.getErrorMessages().isEmpty() ? "" : res.getErrorMessages().get(0); //$NON-NLS-1 //$NON-NLS-2
        	if (throwable == null) {
        		logger.debug("invokeProcedureInternal", "Procedure '" + procedure.getName() + "' invocation failed. "  + errorMessage); //$NON-NLS-1 //$NON-NLS-2 //$NON-NLS-3
        	} else {
        		logger.debug("invokeProcedureInternal", "Procedure '" + procedure.getName() + "' invocation failed. " + errorMessage + throwable); //$NON-NLS-1 //$NON-NLS-2 //$NON-NLS-3
        	}
          }

        return res;
    }

	/**
	 * True only in development mode and when the procedure defines no security test. Dynamic
	 * procedures always carry wl_unprotected, so they never qualify.
	 */
	private boolean shouldSkipSecurity(String securityTest) {
		//In development mode if no securityTest is defined on the procedure
        //the default behavior is to lower the security to "unprotected"
		if (RalsalorConfiguration.getInstance().isDevelopementMode()
				&& securityTest == null) {
			return true;
		} else { 
			return false;
		}
	}

	/**
	 * Runs a procedure that exists only for this call, using a fresh Procedure that does not
	 * connect as the active user.
	 */
	public InvocationResult invokeDynamicProcedure(String procedureName, Adapter adapter, Long requestId, ProcedureInvoker invoker,
    		Scriptable parameters) {

		Procedure procedure = new Procedure();
		// Dynamic procedures do not connect as the active user
		procedure.setConnectAsActiveUser(false);
		return invokeDynamicProcedure(procedureName, adapter, requestId, invoker, parameters, procedure);
	
		
	}
	/**
	 * Like invokeDynamicProcedure, but the fresh Procedure inherits the enclosing procedure's
	 * connect-as-active-user flag and request timeout, so a backend call made inside a procedure
	 * keeps those settings.
	 */
	public InvocationResult invokeDynamicProcedureWithEnclosingProcedureProperties(String procedureName, Adapter adapter, Long requestId,
    		ProcedureInvoker invoker, Scriptable parameters, Procedure enclosingProcedure) {
		Procedure procedure = new Procedure();
		procedure.setConnectAsActiveUser(enclosingProcedure.isConnectAsActiveUser());
		procedure.setRequestTimoutInMillis(enclosingProcedure.getRequestTimoutInMillis());
		return invokeDynamicProcedure(procedureName, adapter, requestId, invoker, parameters, procedure);
	
		
	}
	/**
	 * Fills the given Procedure, or a new one, with the name, adapter, invoker and parameters,
	 * marks it non-public and unprotected, and runs it through invokeProcedureInternal. The
	 * parameters are stored as the procedure's options and also passed as arguments. The Procedure
	 * passed in is mutated; the overloads above and testBackendProcedure each pass a fresh one.
	 */
	public InvocationResult invokeDynamicProcedure(String procedureName, Adapter adapter, Long requestId, ProcedureInvoker invoker,
    		Scriptable parameters, Procedure procedure) {

    	if (procedure == null)
    		procedure = new Procedure();
    	procedure.setSecurityTest("wl_unprotected");
    	procedure.setName(procedureName);
    	procedure.setAdapter(adapter);
    	procedure.setPublic(false);
    	procedure.setOptions(parameters);
    	procedure.setProcedureInvoker(invoker);
    	return invokeProcedureInternal(procedure, parameters, requestId);
	
		
	}
    /*
     ******************************************************************************
     * Helper methods
     ******************************************************************************
     */

    private void auditProcedureInvocation(Scriptable parameters, Procedure procedure) {
        // Writes an audit line only for procedures with auditing on. Example with no realm
        // identity: User 'Unknown' invoked procedure '<canonical name>' with parameters [...].
        if (procedure.isAudit()) {
            final StringBuilder builder = new StringBuilder();
            final UserIdentity userIdentity = RssBrokerUtils.getUserRealmIdentity();
            builder.append("User '");
            builder.append(userIdentity == null ? "Unknown" : userIdentity.name);
            builder.append("' invoked procedure '");
            builder.append(procedure.getQualifiedName().getCanonicalName());
            builder.append("' with parameters ");
            builder.append(JSObjectConverter.toFormattedJSONString(parameters));
            RssBrokerUtils.getAudit().audit(builder.toString());
        }
    }

    /**
     * Audits the call, assigns a request id if none was given, and runs callProcedureInternal.
     * Only an exception whose cause is a RalsaLorAuthenticationException is rethrown, and it is
     * the cause that is thrown. Any other exception reaching here is logged with its cause and
     * returned as a failed result.
     */
    private InvocationResult callProcedure(Long requestId, Procedure procedure, Scriptable parameters) {
        auditProcedureInvocation(parameters, procedure);

        if (requestId == null) {
            requestId = requestIdGenerator.getNextRequestId();
        }

        try {
            return callProcedureInternal(requestId, procedure, parameters);
        } catch (Exception e) {
            Throwable cause = e.getCause();

            if (cause instanceof RalsaLorAuthenticationException) {
                throw (RalsaLorAuthenticationException) cause;
            }

            logger.error(cause, "callProcedure", Messages.logger.procedureFailed, procedure.getName());

            return InvocationResult.createFromException(e);
        }
    }

    /**
     * Runs the procedure on its adapter's connection under the given request id. The thread-locals
     * and the request context mapped under the id are saved, replaced with this call's values, and
     * restored in finally, so a nested call on the same thread hands its caller's context back
     * intact. Once the connection is open, the post-processor and closeConnection both run in
     * finally.
     */
    private static InvocationResult callProcedureInternal(long requestId, Procedure procedure, Scriptable parameters) throws Exception {
        InvocationResult invocationResult = null;
        ConnectionManager connectionManager = procedure.getAdapter().getConnectionManager();

        // Opened before the try, so if opening fails no context is changed and closeConnection is
        // not called.
        connectionManager.openConnection(requestId, procedure.isConnectAsActiveUser());

        Object connection = null;
        Object originalConnection = null;
        Long originalRequestId = null;
        Procedure originalProcedure = null;
        Object originalRequestContext = null;
        
        try {
            originalConnection = currentConnection.get();
            originalRequestId = currentRequestId.get();
            originalProcedure = currentProcedure.get();
            
            connection = connectionManager.getOpenConnection(requestId);
            currentConnection.set(connection);
            currentRequestId.set(requestId);
            currentProcedure.set(procedure);
            // Any request context already mapped under this id, as when the caller reused an id,
            // is kept so it can be restored afterwards instead of unmapped.
            originalRequestContext = ProjectLocal.get().getRequestContext(requestId);
            // setCurrentContextFromRequestId reads this array back by index, so its order must not
            // change or that method's casts break.
            ProjectLocal.get().mapRequestContextToRequestId(requestId, new Object[] {procedure, connection, AuthenticationContext.getCurrentContext(),
                    AuthenticationContext.getCurrentResource(), AuthenticationContext.getCurrentRequest(), AuthenticationContext.getCurrentResponse()});

            logger.entering("call");
            invocationResult = procedure.invoke(parameters, connection);
        } catch (Exception e) {
        	// Authentication and OAuth exceptions propagate so invokeProcedureInternal can rethrow
        	// them, and the post-processor in finally then receives a null result. Any other
        	// exception is logged with its stack trace and becomes a failed result.
        	if (e instanceof RalsaLorAuthenticationException) {throw (RalsaLorAuthenticationException) e;}
        	if (e instanceof MFPServerOAuthException) {throw (MFPServerOAuthException) e;}
        	logError(e, procedure);
        	
            invocationResult = InvocationResult.createFromException(e);
        } finally {
            // Post-processing runs in finally, so on the normal path the caller receives its
            // output rather than the raw invocation result.
            invocationResult = procedure.getAdapter().getInvocationPostProcessor().process(invocationResult);
            if (originalRequestContext != null) {
                ProjectLocal.get().mapRequestContextToRequestId(requestId, originalRequestContext);
            } else {
                ProjectLocal.get().unmapRequestContextFromRequestId(requestId);
            }
            
            // A null original means nothing was set before this call, so the value is removed
            // rather than left behind; the thread then carries no context from a finished call.
            if (originalProcedure != null)
            {
                currentProcedure.set(originalProcedure);
            }
            else
            {
            	currentProcedure.remove();
            }
            
            if (originalRequestId != null)
            {
                currentRequestId.set(originalRequestId);
            }
            else
            {
            	currentRequestId.remove();
            }
            
            if (originalConnection != null)
            {
                currentConnection.set(originalConnection);
            }
            else
            {
            	currentConnection.remove();
            }
            
            try {
                // Close failures are logged and swallowed so they cannot replace the invocation
                // result.
                connectionManager.closeConnection(requestId, procedure.isConnectAsActiveUser());
            } catch (Exception e) {
                // Log only
                logger.error(e, "callProcedureInternal", Messages.logger.closeConnectionFailed);
            }

            logger.exiting("call");
        }

        return invocationResult;
    }

    
    /*
     ******************************************************************************
     * Push Notification
     ******************************************************************************
     */

	public InvocationResult subscribeTagNotifications(final String tagName, String applicationId) {

		// Subscribes the calling device to a tag in the push service unless it is already
		// subscribed, in which case nothing happens. The subscription takes the user id stored on
		// the device record. The returned result carries no data in either case.
		InvocationResult result = new InvocationResult();
		
		final String deviceId = MobileClientData.getContextDeviceId();

		PushService pushService = Services.getPushService();
    	PushSubscription subscription = pushService.getSubscriptionOfTagAndDevice(applicationId, tagName, deviceId);

    	if (subscription == null) {
    		final PushDevice device;
    		// The device is looked up by the full applicationId and the client context's device
    		// id.
    		device = pushService.getDevice(applicationId, deviceId);
			// no subscription found, lets add to tag
			subscription = new PushSubscription();
			subscription.setTagName(tagName);
			subscription.setUserId(device.getUserId());
			subscription.setDevice(device);
			pushService.subscribe(subscription);
		}

		return result;
	}
	
	/**
	 * Removes the calling device's subscription to the tag. When none exists, the result is marked
	 * failed with a message naming the device and tag instead of throwing.
	 */
	public InvocationResult unsubscribeTagNotifications(String tagName, String applicationId) {

		InvocationResult result = new InvocationResult();
		final String deviceId = MobileClientData.getContextDeviceId();
		PushService pushService = Services.getPushService();
		PushSubscription subscription = pushService.getSubscriptionOfTagAndDevice(applicationId, tagName, deviceId);

		if (subscription != null) {
			pushService.unsubscribe(subscription);
		} else {
			result.setSuccess(false);
			result.addErrorMessage("Device " + deviceId + " is not subscribed to tag " + tagName);
		}

		return result;
	}  
	
	/**
	 * Maps a client environment name to a push Platform constant by exact, case-sensitive match.
	 * Any other value, for example "Android" without the native suffix, returns null, and
	 * updateDeviceToken then stores null as the device platform.
	 */
	private static Platform getPlatformFromEnvironment(String envId) {
		if (envId.equals("iphone") || envId.equals("ipad") || envId.equals("iOSnative"))
			return Platform.A;
		else if (envId.equals("android") || envId.equals("Androidnative"))
			return Platform.G;
		else if (envId.equals("windowsphone8") || envId.equals("WindowsPhone8native"))
			return Platform.M;
		else if (envId.equals("windows8") || envId.equals("Windows8native") || envId.equals("WindowsPhoneUniversal") || envId.equals("WindowsPhoneUniversalnative"))
			return Platform.W;
		else
			return null;
	}

    /**
     * This method is used to retrieve list of available tags
     * for notification list subscription.  
     * 
     * @param applicationId RalsaLor Application Id
     * 
     * @return the list of tags in the notification service
     */
	@Override
	public InvocationResult getTags(String applicationId) {
		InvocationResult result = new InvocationResult();
		PushService pushService = Services.getPushService();
		// As in updateDeviceToken, tags are looked up by the part of the id before the first
		// hyphen; for example, "shop-iphone" becomes "shop". A null applicationId throws
		// NullPointerException here.
		if (applicationId.contains("-")) {
			applicationId =  applicationId.substring(0, applicationId.indexOf("-"));
		}
		// Only the tag names are returned, under the data key tags, in the order the push service
		// gives them.
		List <PushTag> tags = pushService.getAllTags(applicationId, 0, 0, null);
		List <String> finalList = new ArrayList <String> ();
		for (PushTag tag : tags) {
			finalList.add(tag.getName());
		}
		
		result.putData("tags", finalList);
		return result;
	}

	@Override
	public InvocationResult unregisterDevice(String applicationId, String deviceId) {
		InvocationResult result = new InvocationResult();
		PushService pushService = Services.getPushService();
		// Passes both ids on unchanged, with no hyphen stripping unlike getTags; the result
		// carries no data.
		pushService.unregisterDevice(applicationId, deviceId);
		return result;
	}
	
    /**
     * Truncate UserAgent to 254 characters if it is longer.
     */

	private String truncateUserAgent(String userAgent) {
		// Example: a 300-character agent keeps characters 0 to 253, and both forms are logged at
		// debug level. Null or shorter values come back unchanged.
		if (userAgent != null && userAgent.length() > 254) {
			logger.debug("DataAccessServiceImpl.truncateUserAgent", "Actual User Agent " + userAgent);
			userAgent = userAgent.substring(0, 254);
			logger.debug("DataAccessServiceImpl.truncateUserAgent", "Truncated User Agent " + userAgent);
			return userAgent;
		} else {
			return userAgent;
		}
	}
}
