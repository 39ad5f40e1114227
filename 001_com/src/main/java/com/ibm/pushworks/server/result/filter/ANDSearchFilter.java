/*
 * Ordered list of OR groups, one per filter string parsed by the factory; the getter returns the
 * live list, so changes made through it alter this filter.
 */
package com.ibm.pushworks.server.result.filter;

import java.util.ArrayList;
import java.util.List;

public class ANDSearchFilter {

	private List<ORSearchFilter> searchFilterList;

	public ANDSearchFilter() {
		searchFilterList = new ArrayList<ORSearchFilter>();
	}

	public List<ORSearchFilter> getORSearchFilters() {
		return searchFilterList;
	}

	public void addORFilter(ORSearchFilter orSearchFilter) {
		searchFilterList.add(orSearchFilter);

	}
}
