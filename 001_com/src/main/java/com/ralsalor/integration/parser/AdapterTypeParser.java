/*
 * Configures the shared parser to validate against the current descriptor's schema set; subclasses
 * supply the JAXB context and the model checks.
 */
package com.ralsalor.integration.parser;

import com.ralsalor.adapters.notp.schema.AdapterType;

/**
 * Reads the current adapter descriptor.
 */
public abstract class AdapterTypeParser extends AbstractAdapterTypeParser<AdapterType> {

	protected AdapterTypeParser() {
		// The base schema comes first, then one schema for each backend type that builds on it.
		super("/com/ralsalor/adapters/notp/schema/adapter.xsd", "/com/ralsalor/adapters/notp/http/schema/http.xsd",
				"/com/ralsalor/adapters/notp/sql/schema/sql.xsd", "/com/ralsalor/adapters/notp/jmx/schema/jmx.xsd",
				"/com/ralsalor/adapters/notp/ldap/schema/ldap.xsd", "/com/ralsalor/adapters/notp/sap/schema/sap.xsd",
				"/com/ralsalor/adapters/notp/nwgateway/schema/nwgateway.xsd", "/com/ralsalor/adapters/notp/cachinglayer/schema/cachinglayer.xsd",
				"/com/ralsalor/adapters/notp/ci/schema/ci.xsd", "/com/ralsalor/adapters/notp/node/schema/node.xsd");
	}
}
