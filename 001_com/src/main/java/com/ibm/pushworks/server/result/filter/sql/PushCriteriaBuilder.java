/*
 * Abstract factory that PredicateSQLBuilder calls to create EQUALS and LIKE leaves and combine
 * them with OR and AND; each subclass picks the predicate type.
 */
package com.ibm.pushworks.server.result.filter.sql;

public abstract class PushCriteriaBuilder {
	public abstract PushPredicate equal(String searchFilterName,
			String decodedExpression);

	public abstract PushPredicate like(String searchFilterName,
			String decodedExpression);

	public abstract PushPredicate or(PushPredicate[] pushPredicates);
	
	public abstract PushPredicate and(PushPredicate[] pushPredicates);

}
