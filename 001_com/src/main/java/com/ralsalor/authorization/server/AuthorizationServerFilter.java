package com.ralsalor.authorization.server;

import com.ibm.json.java.JSONObject;
import com.ralsalor.authorization.dao.ClientInstance;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.auth.ext.Device;
import com.ralsalor.core.auth.impl.AuthenticationContext;
import com.ralsalor.core.auth.impl.AuthenticationFilter;
import com.ralsalor.core.util.HttpSessionUtil;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.integration.services.api.PlatformUsageService;
import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.AuthenticationStatus;
import com.ralsalor.server.util.JSONUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter used to block decommissioned or disabled devices before the authorization server handles the request.
 */
public class AuthorizationServerFilter implements Filter {

    private static RalsalorServerLogger logger = new RalsalorServerLogger(AuthorizationServerFilter.class,
                                                                            RalsalorLogger.MessagesBundles.CORE);

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        logger.entering("doFilter");

        HttpServletRequest request = (HttpServletRequest)servletRequest;
        HttpServletResponse response = (HttpServletResponse)servletResponse;

        // When the request must wait for synchronization it goes no further: the chain is not
        // called and no authentication context is set up.
        if (AuthenticationFilter.isWaitingForSynchronization(request, response)) {
            return;
        }

        HttpSessionUtil.setLockOnSession(request);
        String sessionId = request.getHeader("X-WL-Session");
        String clientId = request.getHeader("X-WL-ClientID");

        // block the request when the client's device is disabled
        boolean deviceIsDisabled = isDeviceDisabled(request, clientId);
        // A disabled device gets a 403 with the JSON body and never reaches the chain. The return
        // skips the finally block below, so the exit is logged here.
        if (deviceIsDisabled) {
            // create failure response
            AuthenticationResult decommissionResult = getDecommissionResult();
            // send failure and exit
            sendFailure(response, decommissionResult);
            logger.exiting("doFilter");
            return;
        }

        // Stays null until a context is obtained, so the finally block closes only a context that
        // really exists. The thread context is cleared even when the chain throws.
        AuthenticationContext currentContext = null;
        try {
            AuthenticationContext.setCurrentRequest(request);
            AuthenticationContext.setCurrentResponse(response);
            currentContext = AuthenticationContext.getOrCreateAuthenticationContext(sessionId, clientId);
            AuthenticationContext.setInvocationThreadContext(currentContext, null, request, response);
            // Let the next filter do the main work
            chain.doFilter(servletRequest, response);
        } finally {           
            if (currentContext != null) {
                currentContext.closeAuthenticationContext();
            }
            AuthenticationContext.clearThreadContext();
            logger.exiting("doFilter");
        }
    }

    /**
     * Builds the body {"WL-Authentication-Failure":{"wl_remoteDisableRealm":{"message":"This
     * device has been decommissioned"}}}. The same text is sent whether the whole device or only
     * the application is disabled.
     */
    private AuthenticationResult getDecommissionResult() {
        AuthenticationResult decommissionResult = AuthenticationResult.createFrom(AuthenticationStatus.FAILURE);
        JSONObject decommissionMsg = new JSONObject();
        JSONObject failureType = new JSONObject();
        JSONObject failureMessage = new JSONObject();
        failureMessage.put("message", "This device has been decommissioned");
        failureType.put("wl_remoteDisableRealm", failureMessage);
        decommissionMsg.put("WL-Authentication-Failure", failureType);
        decommissionResult.setJson(decommissionMsg);
        return decommissionResult;
    }
    
    /**
     * Checks if the device of the given client is disabled, either entirely or for the client's application.
     * Finds the clientInstance with the given id and looks up its device in the platform usage service.
     * @param request
     * @param clientId
     * @return True when the device is disabled or the client's application is disabled for the device
     */
    private boolean isDeviceDisabled(HttpServletRequest request, String clientId) {

        // If the client cannot be found, can't block the device, let the request proceed
        if (clientId == null) {
            // A request without a client id header is never blocked.
            return false;
        } else {
        	AuthorizationServer authorizationServer = (AuthorizationServer)RssBrokerUtils.getBeanFactory().getBean("authorizationServer");
        	ClientInstance clientInstance = authorizationServer.getClientInstance(clientId);
            if (clientInstance == null) {
                // An unknown client id is not blocked either; the request proceeds.
                return false;
            }
            Device device = new Device(clientInstance.getDeviceId(), clientInstance.getDeviceModel(), clientInstance.getDeviceOs());

            boolean deviceIsDisabled = false;
            if (device != null) {
                String deviceId = device.getId();
                PlatformUsageService platformUsageService = (PlatformUsageService)RssBrokerUtils.getBeanFactory().getBean("platformUsageService");
                deviceIsDisabled = platformUsageService.isDeviceDisabled(deviceId);
                // The application-level check runs only when the device as a whole is not
                // disabled.
                if (!deviceIsDisabled) {
                    deviceIsDisabled = platformUsageService.isApplicationDisabledForDevice(deviceId, clientInstance.getApplicationId());
                }
                // log the device info when the device is decommissioned
                if (platformUsageService.isDeviceDecommissioned(deviceId)) {
                    platformUsageService.logDeviceInfo(deviceId, device.getOs(), device.getModel(), clientInstance.getApplicationId());
                }
            }
            return deviceIsDisabled;
        }
    }

    /**
     * Status 403 with the result's JSON as the body.
     */
    protected void sendFailure(HttpServletResponse response, AuthenticationResult result) throws IOException {
        response.setStatus(403);
        JSONUtils.sendJSONObject(response, result.getJson());
    }

}
