package com.ralsalor.server.integration.mapping;

import org.xml.sax.XMLReader;

/**
 * Puts a SAX filter in front of the reader that parses a backend answer.
 */
public interface FilterBuilder {

	/**
	 * Returns a reader that reads through the given one.
	 */
	XMLReader buildFilter(XMLReader parent);
}
