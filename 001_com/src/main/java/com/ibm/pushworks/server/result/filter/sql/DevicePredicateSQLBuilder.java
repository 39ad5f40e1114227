/*
 * Configures the shared SQL predicate builder for device queries. It supplies a
 * PushDeviceCriteriaBuilder, so fields map to d.-prefixed paths and a platform equality becomes an
 * enum constant reference, and its getDecodedExpression override feeds the escape steps in
 * createAndPredicate.
 */
package com.ibm.pushworks.server.result.filter.sql;

import com.ibm.pushworks.server.result.filter.ANDSearchFilter;
import com.ibm.pushworks.server.result.filter.PushWorksFilterException;

public class DevicePredicateSQLBuilder extends PredicateSQLBuilder {

	public DevicePredicateSQLBuilder(ANDSearchFilter andSearchFilter) {
		super(andSearchFilter);
	}

	@Override
	protected PushCriteriaBuilder createPushCriteriaBuilder() {
		return new PushDeviceCriteriaBuilder();
	}
	
	
	
	@Override
	protected String getDecodedExpression(String key, String expression)
			throws PushWorksFilterException {
		// the expression is used as given, without decoding
		return expression;
	}


}
