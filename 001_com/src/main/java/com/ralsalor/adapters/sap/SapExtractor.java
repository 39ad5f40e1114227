/*
 * Extractor for SAP payloads that yields no XML source: both methods return null, and the
 * one-argument form delegates with a null filter builder.
 */
package com.ralsalor.adapters.sap;

import com.ralsalor.integration.mapping.Extractor;
import com.ralsalor.server.integration.mapping.FilterBuilder;

import javax.xml.transform.Source;

public class SapExtractor implements Extractor {

	@Override
	public Source getXmlSource(Object payload) {
		return getXmlSource(payload,null);
	}

	@Override
	public Source getXmlSource(Object payload, FilterBuilder filterBuilder) {
		return null;
	}

}
