/*
 * Parses each filter string into an OR group with one reused parser and collects the groups in
 * order; the first invalid string aborts with an exception.
 */
package com.ibm.pushworks.server.result.filter;

import java.util.List;

public class SearchFilterFactory {
	SearchFilterParser sfp;

	public SearchFilterFactory() {
		sfp = new SearchFilterParser();
	}

	public ANDSearchFilter getSearchFilter(List<String> filterList)
			throws PushWorksFilterException {
		ANDSearchFilter andSearchFilter = new ANDSearchFilter();

		for (String filter : filterList) {
			ORSearchFilter orSearchFilter = sfp.parse(filter);
			andSearchFilter.addORFilter(orSearchFilter);
		}
		return andSearchFilter;
	}
}
