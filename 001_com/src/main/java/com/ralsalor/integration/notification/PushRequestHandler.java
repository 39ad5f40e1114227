package com.ralsalor.integration.notification;

import com.ibm.pushworks.server.core.api.PushService;
import com.ibm.pushworks.server.entities.PushDevice;
import com.ibm.pushworks.server.exceptions.PushWorksException;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.auth.api.ProtectedResource;
import com.ralsalor.core.auth.ext.Device;
import com.ralsalor.core.auth.ext.MobileClientData;
import com.ralsalor.core.util.Services;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import javax.servlet.http.HttpServletRequest;

/**
 * Manages the device and userId mapping in Push's device table. This mapping is
 * stored in the device table of the Push service which is accessed via the Push
 * API.
 */

public class PushRequestHandler {

    private static RalsalorServerLogger logger = new RalsalorServerLogger(PushRequestHandler.class, RalsalorLogger.MessagesBundles.CORE);
    private static final String CLEAR_USER_PROPERTY = "push.clearUserOnLogout";

    /**
     * Get if property push.clearUserOnLogout is set to "true"
     */

    public static Boolean getClearUserProperty() {

        // An unset property yields FALSE, so clearing the userId on logout happens only when it is
        // explicitly enabled.
        return RalsalorConfiguration.getInstance().getBooleanProperty(CLEAR_USER_PROPERTY, Boolean.FALSE);
    }

    /**
     * Perform logout procedure for the given applicationId and deviceId
     * 
     * @param realmName
     * @param applicationId
     * @param deviceId
     */

    public static void doLogout(String realmName, String applicationId, String deviceId) {

        // The property and realm checks run before the ids are looked at. A null id ends the call
        // with only a debug log, so logout itself never fails here.
        final String SOURCEMETHOD = "doLogout()";
        if (validate(realmName)) {
            if (applicationId == null) {
                logger.debug(SOURCEMETHOD, "applicationId is null");
                return;
            }
            if (deviceId == null) {
                logger.debug(SOURCEMETHOD, "deviceId is null");
                return;
            }
            logger.debug(SOURCEMETHOD, "Validation is successful. Clearing the userId in the device table");
            updateDevice(applicationId, deviceId);

        }
    }

    /**
     * Perform logout procedure which includes the device information extraction
     * form protected resource and HttpServletRequest being specified
     * 
     * @param realmName
     * @param resource
     * @param request
     */

    public static void doLogout(String realmName, ProtectedResource resource, javax.servlet.http.HttpServletRequest request) {

        final String SOURCEMETHOD = "doLogout()";
        // Validation runs before extraction, so the request is not decoded and the device is not
        // looked up when the feature is off or the realm is not a user realm.
        if (validate(realmName)) {
            String applicationId = extractApplicationId(request);
            if (applicationId == null) {
                logger.debug(SOURCEMETHOD, "No applictionId in the request");
                return;
            }
            String deviceId = extractDeviceId(resource);
            if (deviceId == null) {
                logger.debug(SOURCEMETHOD, "No deviceId in the resource");
                return;
            }
            logger.debug(SOURCEMETHOD, "Validation is successful. Clearing the userId in the device table");
            updateDevice(applicationId, deviceId);

        }
    }

    /**
     * Validates the conditions necessary to proceed with performing the logout
     * for cleaning the userId from the device table
     * 
     * @param realmName
     */

    private static boolean validate(String realmName) {

        final String SOURCEMETHOD = "validate()";
        // The property is checked first, so the login service is not consulted while the feature
        // is disabled.
        if (!(getClearUserProperty())) {
            logger.debug(SOURCEMETHOD, "The property push.clearUserOnLogout is not set to true");
            return false;
        }

        if (!isUserRealm(realmName)) {
            logger.debug(SOURCEMETHOD, "Not a user realm");
            return false;
        }

        return true;
    }

    /**
     * Updates the userId in the device table for the specified applicationId
     * and deviceId by setting the userId to empty
     * 
     * @param applicationId
     * @param deviceId
     */

    private static void updateDevice(String applicationId, String deviceId) {

        final String SOURCEMETHOD = "updateDevice()";
        try {
            PushService pushService = Services.getPushService();

            PushDevice device = pushService.getDevice(applicationId, deviceId);
            // A device with no push registration has no userId to clear, so this is a normal
            // outcome rather than an error.
            if (device == null) {
                logger.debug(SOURCEMETHOD, "There is no existing device registration in push for applicationId " + applicationId + " and the deviceId " + deviceId);
                return;
            }

            // Only the userId is cleared, to an empty string. The rest of the registration is kept
            // and written back unchanged.
            device.setUserId("");

            logger.debug(SOURCEMETHOD, "Updating device with environment " + device.getEnvironmentId() + " with deviceId " + device.getDeviceId() + " and userId " + device.getUserId());

            // The device's own environmentId is used as the target, so the record is updated in
            // place in the environment it was found in.
            pushService.updateDevice(device.getEnvironmentId(), device, false);

        } catch (PushWorksException e) {
            // Push failures are logged at debug level and swallowed, so a failed update never
            // interrupts the logout.
            logger.debug(e, SOURCEMETHOD, "Exception while attempting to update Push device " + deviceId + " appId " + applicationId);
        }

    }

    /**
     * Extracts the deviceId from the protected resource
     * 
     * @param resource
     * @return deviceId
     */

    private static String extractDeviceId(ProtectedResource resource) {

        // Returns null when the resource carries no device context, and the caller treats null as
        // "nothing to clear".
        Device mobileDevice = MobileClientData.getContextDevice(resource);
        if (mobileDevice != null) {
            return mobileDevice.getId();
        }
        return null;
    }

    /**
     * Extracts the applicationId from the HttpServletRequest
     * 
     * @param request
     * @return applicationId
     */

    private static String extractApplicationId(HttpServletRequest request) {

        // Returns null when the request cannot be decoded. Otherwise the gadget unique name is
        // used as the applicationId.
        GadgetAPIRequestCoder.GadgetRequestInfo.BasicGadgetRequestDetails reqInfo = GadgetAPIRequestCoder.decodeBasicGadgetRequestInfo(request);
        if (reqInfo == null) {
            return null;
        }

        return reqInfo.getGadgetUniqueName();
    }

    private static boolean isUserRealm(String realmName) {

        return Services.getLoginService().isUserRealm(realmName);
    }

}
