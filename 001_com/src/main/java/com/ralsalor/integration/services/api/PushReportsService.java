package com.ralsalor.integration.services.api;

import java.util.Map;

/**
 * This class is responsible for tracking push outcomes over time.
 */
public interface PushReportsService {
    /**
     * Interface fields are implicitly public static final, so this is a shared constant.
     */
    final String BEAN_ID = "pushReportsService";

    /**
     * Returns the outcome count for the relevant params.
     * @param applicationId - Application ID.
     * @param action - Action type (SUBMITTED, SENT, RECEIVED (according to NotificationAction)
     * @return number of notifications, which correspond to the query.  
     */
    public long getCountForApplication(String applicationId, String action);
    
    /**
     * Returns all outcomes count for the relevant params.
     * @param action - Action type (SUBMITTED, SENT, RECEIVED (according to NotificationAction)
     * @return number of notifications, which correspond to the query.  
     */
    public long getCountForEventSource(String action);
    
    /**
     * increments a counter by appId, the notification status and device identifier.
     * 
     * @param appId
     * @param status
     * @param deviceIdentifier (optional)
     */
    public void incrementCount(String appId, String status, String deviceIdentifier);
    
    /**
     * Returns a map of notification delivery failures by error code.
     * @param applicationId - Application ID.
     * @param action - Action type (SUBMITTED, SENT, RECEIVED (according to NotificationAction).
     * @return map of error code to number of failures.  
     */
    public Map<String, Long> getErrorCountForApplication(String applicationId, String action);
    
    /**
     * Returns a map of notification delivery failures by error code.
     * @param action - Action type (SUBMITTED, SENT, RECEIVED (according to NotificationAction).
     * @return map of error code to number of failures.  
     */
    public Map<String, Long> getErrorCountForEventSource(String action);
    
    /**
     * Increment errors count by given error code
     * @param applicationId - Application ID.
     * @param action - Action type (SUBMITTED, SENT, RECEIVED (according to NotificationAction)
     * @param deviceType - Device type
     * @param errorCode - Error code.
     */
    public void incrementErrorsCount(String applicationId, String action, String deviceType, String errorCode);
    
    /**
     * Increment errors count by given error code
     * @param applicationId - Application ID.
     * @param action - Action type (SUBMITTED, SENT, RECEIVED (according to NotificationAction)
     * @param deviceType - Device type
     * @param errorCode - Error code.
     * @param errorsCount - number of errors to increment
     */
    public void incrementErrorsCount(String applicationId, String action, String deviceType, String errorCode, int errorsCount);
}
