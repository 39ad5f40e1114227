/*
 * Configures the shared SQL predicate builder for tag queries by supplying PushTagCriteriaBuilder,
 * which produces TagPushPredicate conditions on t.-prefixed paths.
 */
package com.ibm.pushworks.server.result.filter.sql;

import com.ibm.pushworks.server.result.filter.ANDSearchFilter;

public class TagPredicateSQLBuilder extends PredicateSQLBuilder {

	public TagPredicateSQLBuilder(ANDSearchFilter andSearchFilter) {
		super(andSearchFilter);
	}

	@Override
	protected PushCriteriaBuilder createPushCriteriaBuilder() {
		return new PushTagCriteriaBuilder();
	}
	

}
