package com.ralsalor.adapters.rest.api;

/**
 * Obtained through WLServerAPI.getAnalyticsAPI(). Its exception is unchecked.
 */
public interface AnalyticsAPI {

    /**
     * Logs an activity to the MFP server.
     * @param activity
     * @throws MFPServerOperationException
     */
    void logActivity(String activity) throws MFPServerOperationException;
}
