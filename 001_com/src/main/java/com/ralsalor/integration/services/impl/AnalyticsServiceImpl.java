/*
 * Gathers the context of the current activity (the current analytics context, current adapter,
 * device and application session contexts) and sends it as one record to the gadget reports
 * service. Records take three shapes: app activity, whose app name, version and environment come
 * from gadget request info; SMS activity, which carries a phone number and gateway; and OAuth
 * activity, which takes its identities from an OAuth security context. Each path does nothing when
 * no reports service was injected, and the gadget path also does nothing when no gadget request
 * info can be found.
 */
package com.ralsalor.integration.services.impl;

import com.ibm.json.java.JSONObject;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.core.auth.ext.Device;
import com.ralsalor.core.auth.ext.MobileClientData;
import com.ralsalor.core.auth.impl.AuthenticationContext;
import com.ralsalor.core.oauth.api.OAuthAppIdentity;
import com.ralsalor.core.oauth.api.OAuthDeviceIdentity;
import com.ralsalor.core.oauth.api.OAuthSecurityContext;
import com.ralsalor.core.oauth.api.OAuthUserIdentity;
import com.ralsalor.core.util.HttpSessionUtil;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.integration.js.JavaScriptManager;
import com.ralsalor.integration.model.SessionApplicationContext;
import com.ralsalor.integration.model.SessionDeviceContext;
import com.ralsalor.integration.services.api.AnalyticsService;
import com.ralsalor.integration.services.model.AnalyticsContext;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.report.api.GadgetReportsService;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public class AnalyticsServiceImpl implements AnalyticsService {
    private GadgetReportsService gadgetReportsService;

    /**
     * Used for app name, version and environment id when no application environment is known;
     * device and user fields use null instead.
     */
    private static final String NULL_VALUE = "UNKNOWN";

    @Autowired
    public void setGadgetReportsService(GadgetReportsService gadgetReportsService) {
        this.gadgetReportsService = gadgetReportsService;
    }

    @Override
    public void logEventHandled(JSONObject event, String handlerName) {
        AnalyticsContext ctx = AnalyticsContext.getCurrent();
        if(ctx == null){
            return;
        }
        if (ctx.getSource() == AnalyticsContext.Source.APP) {
            logGadgetActivity(getGadgetRequestInfo(), "event", getAdapter(), handlerName, null, null, event, getDeviceContext(), getApplicationContext());
        } else if (ctx.getSource() == AnalyticsContext.Source.SMS) {
            logSmsActivity("event", getAdapter(), handlerName, ctx.getPhoneNumber(), ctx.getGateway(), ctx.getSessionId(), event, getDeviceContext(), getApplicationContext());
        }
    }

    @Override
    public void logGadgetActivity(GadgetAPIRequestCoder.GadgetRequestInfo gadgetRequestInfo, String activity, String adapter, String procedure, Long responseTime, String trackingId) {
        // Adds no event and takes device and application contexts from the current session.
        logGadgetActivity(gadgetRequestInfo, activity, adapter, procedure, responseTime, trackingId, null, getDeviceContext(), getApplicationContext());
    }

    @Override
    public void logActivity(String activity, JSONObject deviceContext) {
        // Uses the caller's device context instead of the session one and leaves procedure,
        // response time and tracking id empty.
        logGadgetActivity(getGadgetRequestInfo(), activity, getAdapter(), null, null, null, null, deviceContext, getApplicationContext());
    }

    // private ////////////////////////////////////////////////////////////////

    private String getAdapter() {
        // Null when JavaScriptManager reports no current adapter; getCurrentAdapter is called
        // twice, once to test and once to read the name.
        String adapter = null;
        if (JavaScriptManager.getCurrentAdapter() != null) {
            adapter = JavaScriptManager.getCurrentAdapter().getName();
        }
        return adapter;
    }

    private JSONObject getDeviceContext() {
        return SessionDeviceContext.getInstance().getDeviceContext();
    }

    private JSONObject getApplicationContext() {
        return SessionApplicationContext.getInstance().getAppContext();
    }

    /**
     * Prefers the info kept in the analytics context, then decodes it from the current HTTP
     * request, and returns null when neither exists, which makes the gadget path log nothing.
     */
    private GadgetAPIRequestCoder.GadgetRequestInfo getGadgetRequestInfo() {

        AnalyticsContext ctx = AnalyticsContext.getCurrent();
        if (ctx != null) {
            return ctx.getGadgetRequestInfo();
        }
        HttpServletRequest req = AuthenticationContext.getCurrentRequest();
        if (req == null) {
            return null;
        }

        return GadgetAPIRequestCoder.decodeGadgetRequestInfo(req);
    }

    private void logGadgetActivity(GadgetAPIRequestCoder.GadgetRequestInfo gadgetRequestInfo, String activity,
            String adapter, String procedure, Long responseTime, String trackingId,
            JSONObject event, JSONObject deviceContext, JSONObject applicationContext) {
        if (gadgetRequestInfo == null) {
            return;
        }

        RalsalorApplicationEnvironmentRuntime appEnv;
        // The application environment is looked up only when both environment and unique name are
        // present; otherwise the app fields are logged as UNKNOWN.
        if ((gadgetRequestInfo.getGadgetEnvironment() == null) || (gadgetRequestInfo.getGadgetUniqueName() == null)) {
            appEnv = null;
        }
        else {
            appEnv = GadgetUtils.getApplicationEnvironmentFrom(gadgetRequestInfo);
        }

        // Unpacks user agent, IP address and session id from the request info for the overload
        // below.
        logGadgetActivity(appEnv, activity, adapter, procedure, responseTime, trackingId,
                gadgetRequestInfo.getUserAgent(), gadgetRequestInfo.getIpAddress(), gadgetRequestInfo.getSessionId(),
                event, deviceContext, applicationContext);
    }

    private void logGadgetActivity(RalsalorApplicationEnvironmentRuntime appEnv, String activity,
            String adapter, String procedure, Long responseTime, String trackingId,
            String useragent, String ipAddress, String sessionId,
            JSONObject event, JSONObject deviceContext, JSONObject applicationContext) {
        if (gadgetReportsService == null) {
            return;
        }

        Device device;
        UserIdentity userIdentity;

        // A current analytics context supplies both device and user. Without one, the device comes
        // from MobileClientData, and a user is looked up only when an application environment is
        // known.
        AnalyticsContext ctx = AnalyticsContext.getCurrent();
        if (ctx != null) {
            device = ctx.getDevice();
            userIdentity = ctx.getUserIdentity();
        }
        else {
            device = MobileClientData.getContextDevice();
            if (appEnv != null) {
                userIdentity = GadgetUtils.getAuthService().getUserRealmIdentity();
            }
            else {
                userIdentity = null;
            }
        }

        String deviceId = (device == null) ? null : device.getId();
        String deviceOs = (device == null) ? null : device.getOs();
        String deviceModel = (device == null) ? null : device.getModel();

        // With appEnv null, all three fields become "UNKNOWN"; otherwise name, version and
        // environment id come from it.
        String appUniqueName = (appEnv == null) ? NULL_VALUE : appEnv.getName();
        String appVersion = (appEnv == null) ? NULL_VALUE : appEnv.getVersion();
        String appEnvironmentId = (appEnv == null) ? NULL_VALUE : appEnv.getEnvironment().getId();

        String userIdentityName = (userIdentity == null) ? null : userIdentity.name;

        // The user agent is passed before session id and IP address, and the sixteenth argument,
        // which the OAuth overload fills with urlPath, is null here.
        gadgetReportsService.logGadgetActivity(appUniqueName, appVersion, appEnvironmentId,
                activity, userIdentityName, adapter, procedure, responseTime, trackingId, useragent,
                sessionId, ipAddress, deviceId, deviceOs, deviceModel, null,
                event, deviceContext, applicationContext);
    }

    /**
     * Does not consult device or user identity; the SMS record is built from the given arguments
     * alone.
     */
    private void logSmsActivity(String activity, String adapter, String procedure, String phoneNumber, String gateway, String sessionId,
            JSONObject event, JSONObject deviceContext, JSONObject applicationContext) {
        if (gadgetReportsService == null) {
            return;
        }

        // The environment id slot holds the literal "SMS". The phone number takes the user slot
        // and the gateway the user agent slot, and the app, response time, tracking id, IP and
        // device slots stay null.
        gadgetReportsService.logGadgetActivity(null, null, "SMS",
                activity, phoneNumber, adapter, procedure, null, null, gateway,
                sessionId, null, null, null, null, null,
                event, deviceContext, applicationContext);
    }

    @Override
    public void logGadgetActivity(OAuthSecurityContext securityContext, final String activity, final String adapter, final String procedure,
            final long responseTime, final String trackingId, String urlPath) {
        if (gadgetReportsService == null) {
            return;
        }

        OAuthAppIdentity appIdentity = null;
        OAuthUserIdentity userIdentity = null;
        OAuthDeviceIdentity deviceIdentity = null;
        if (securityContext != null) {
            appIdentity = securityContext.getAppIdentity();
            userIdentity = securityContext.getUserIdentity();
            deviceIdentity = securityContext.getDeviceIdentity();
        }

        // Requires a current request, since getRemoteAddr is called on it without a null check.
        HttpServletRequest req = AuthenticationContext.getCurrentRequest();
        String userId = null;
        String deviceId = null;
        String deviceOsVersion = null;
        String deviceModel = null;
        if (userIdentity != null) {
            userId = userIdentity.getId();
        }
        if (deviceIdentity != null) {
            deviceId = deviceIdentity.getId();
            // OS version, not OS name as in the gadget path, fills the device OS slot.
            deviceOsVersion = deviceIdentity.getOsVersion();
            deviceModel = deviceIdentity.getModel();
        }
        String sessionId = HttpSessionUtil.getSessionId(req, false);

        gadgetReportsService.logGadgetActivity(
                (appIdentity == null) ? null : appIdentity.getId(),
                (appIdentity == null) ? null : appIdentity.getVersion(),
                (appIdentity == null) ? null : appIdentity.getEnvironment(),
                activity, userId, adapter, procedure, responseTime, trackingId, null, sessionId,
                req.getRemoteAddr(), deviceId, deviceOsVersion, deviceModel, urlPath, null,
                getDeviceContext(), getApplicationContext());
    }

}
