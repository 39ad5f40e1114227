package com.ralsalor.integration.services.api;

import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.common.type.AdapterData;

/**
 * Provides methods for adapter management.
 */
public interface AdapterManagementService
{
    /**
     * Bean identifier for this service.
     */
    static public final String BEAN_ID = "adapterManagementService";

    /**
     * Deploys an adapter to the server.
     *
     * @param adapterData Data of the adapter to be deployed
     * @return Status and error message if the operation has failed
     */
    StatusMessage deployAdapter(AdapterData adapterData);

    /**
     * Deletes an adapter from the server.
     *
     * @param adapterName Adapter name as identified in the adapter deployment XML.
     * @return Status (success or fail) and error message
     */
    StatusMessage deleteAdapter(String adapterName);
}
