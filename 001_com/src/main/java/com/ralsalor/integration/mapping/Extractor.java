package com.ralsalor.integration.mapping;

import com.ralsalor.server.integration.mapping.FilterBuilder;

import javax.xml.transform.Source;

/**
 * Turns what a backend answered into XML that the procedure's transformation reads.
 */
public interface Extractor {

	Source getXmlSource(Object payload);

	/**
	 * The filter builder, when not null, puts its filter in front of the XML parser.
	 */
	Source getXmlSource(Object payload, FilterBuilder filterBuilder);
}
