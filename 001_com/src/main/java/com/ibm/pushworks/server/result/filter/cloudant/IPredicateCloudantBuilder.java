/*
 * Contract for building Cloudant query index operations from a parsed search filter.
 */
package com.ibm.pushworks.server.result.filter.cloudant;

import com.ibm.pushworks.server.core.PushServiceCloudantStore;

import java.util.List;

public interface IPredicateCloudantBuilder {
	public List<PushServiceCloudantStore.CloudantQueryIndexOperation> build();
}
