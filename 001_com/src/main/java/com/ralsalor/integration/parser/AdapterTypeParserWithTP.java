/*
 * Validates the older descriptor against its one schema; subclasses give the JAXB context and
 * model checks.
 */
package com.ralsalor.integration.parser;

import com.ralsalor.integration.schema.AdapterType;

/**
 * Reads the older (TP) adapter descriptor.
 */
public abstract class AdapterTypeParserWithTP extends AbstractAdapterTypeParser<AdapterType> {

	protected AdapterTypeParserWithTP() {
		super("/com/ralsalor/integration/schema/adapter.xsd");
	}
}
