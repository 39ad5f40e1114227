/*
 * Supplies TagPushPredicate instances to PredicateSQLBuilder with no field-specific rules:
 * equality and LIKE become quoted comparisons on t.name or t.description, and OR/AND combine
 * predicates through the PushPredicate array constructor. Other field names fail in
 * TagPushPredicate.getPath.
 */
package com.ibm.pushworks.server.result.filter.sql;

import com.ibm.pushworks.server.result.filter.Operator;

public class PushTagCriteriaBuilder extends PushCriteriaBuilder {

	@Override
	public PushPredicate equal(String searchFilterName, String decodedExpression) {
		return new TagPushPredicate(searchFilterName, Operator.EQUALS, decodedExpression);
	}

	@Override
	public PushPredicate like(String searchFilterName, String decodedExpression) {
		return new TagPushPredicate(searchFilterName, Operator.LIKE, decodedExpression);
	}

	@Override
	public PushPredicate or(PushPredicate[] pushPredicates) {
		return new TagPushPredicate(pushPredicates, PushPredicate.CONDITIONS.OR_CONDITION);
	}
	
	@Override
	public PushPredicate and(PushPredicate[] pushPredicates) {
		return new TagPushPredicate(pushPredicates, PushPredicate.CONDITIONS.AND_CONDITION);
	}

}
