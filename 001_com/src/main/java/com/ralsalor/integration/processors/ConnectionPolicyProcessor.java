package com.ralsalor.integration.processors;

import com.ralsalor.adapters.notp.schema.BackendConnectionPolicy;
import com.ralsalor.integration.model.ConnectionManager;

/**
 * Builds the connection manager of an adapter from the connection policy of its descriptor. Each
 * connection type has one, named by its policy's processorClass.
 */
public interface ConnectionPolicyProcessor {

	ConnectionManager getConnectionPolicy(BackendConnectionPolicy connectionPolicy);
}
