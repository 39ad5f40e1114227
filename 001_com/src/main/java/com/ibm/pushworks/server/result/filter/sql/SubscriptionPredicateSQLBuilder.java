/*
 * Configures the shared SQL predicate builder for subscription queries by supplying
 * PushSubscriptionCriteriaBuilder; expressions use the inherited getDecodedExpression.
 */
package com.ibm.pushworks.server.result.filter.sql;

import com.ibm.pushworks.server.result.filter.ANDSearchFilter;

public class SubscriptionPredicateSQLBuilder extends PredicateSQLBuilder {

	public SubscriptionPredicateSQLBuilder(ANDSearchFilter andSearchFilter) {
		super(andSearchFilter);
	}

	@Override
	protected PushCriteriaBuilder createPushCriteriaBuilder() {
		return new PushSubscriptionCriteriaBuilder();
	}

}
