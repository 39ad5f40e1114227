package com.ralsalor.integration.mapping;

import com.ralsalor.integration.model.Adapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The extractors of the deployed adapters, by the extractor name that each adapter declares.
 */
public class ExtractorMgr {

	private final Map<String, Extractor> extractors = new ConcurrentHashMap<String, Extractor>();

	/**
	 * An adapter without an extractor name registers nothing.
	 */
	public void addExtractor(String name, Extractor extractor) {
		if (name != null && extractor != null) {
			extractors.put(name, extractor);
		}
	}

	public Extractor getExtractor(String name) {
		return name == null ? null : extractors.get(name);
	}

	public void removeExtractor(Adapter adapter) {
		if (adapter.getExtractorName() != null) {
			extractors.remove(adapter.getExtractorName());
		}
	}
}
