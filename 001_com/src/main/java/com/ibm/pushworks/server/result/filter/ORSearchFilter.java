/*
 * List of parsed single-field conditions from one comma-separated filter string.
 */
package com.ibm.pushworks.server.result.filter;

import java.util.ArrayList;
import java.util.List;

public class ORSearchFilter {

	List<SearchFilter> searchFilterList;

	/**
	 * size only sets the initial capacity; the list starts empty.
	 */
	public ORSearchFilter(int size) {
		searchFilterList = new ArrayList<SearchFilter>(size);
	}

	public void addFilter(SearchFilter searchFilter) {
		searchFilterList.add(searchFilter);
	}

	public List<SearchFilter> getSearchFilter() {
		return searchFilterList;
	}

}
