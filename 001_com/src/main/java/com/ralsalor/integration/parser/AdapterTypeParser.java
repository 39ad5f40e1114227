package com.ralsalor.integration.parser;

import com.ralsalor.adapters.notp.schema.AdapterType;

/**
 * Reads the current adapter descriptor.
 */
public abstract class AdapterTypeParser extends AbstractAdapterTypeParser<AdapterType> {

	protected AdapterTypeParser() {
		super("/com/ralsalor/adapters/notp/schema/adapter.xsd", "/com/ralsalor/adapters/notp/http/schema/http.xsd",
				"/com/ralsalor/adapters/notp/sql/schema/sql.xsd");
	}
}
