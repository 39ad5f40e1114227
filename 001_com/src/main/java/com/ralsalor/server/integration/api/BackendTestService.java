package com.ralsalor.server.integration.api;

import com.ibm.json.java.JSONArray;
import com.ralsalor.common.type.DynamicProcedureType;

/**
 * Runs a backend request of an adapter (HTTP or SQL) outside any procedure, for development
 * tests.
 */
public interface BackendTestService {

	InvocationResult testBackendProcedure(String adapterName, DynamicProcedureType type, JSONArray procedureParameters, boolean connectAsActiveUser, int procedureTimeoutSeconds);
}
