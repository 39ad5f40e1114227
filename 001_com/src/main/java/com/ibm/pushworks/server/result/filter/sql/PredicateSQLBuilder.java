/*
 * Turns an ANDSearchFilter into SQL condition text and appends it to a caller-supplied query.
 * build asks the subclass for a PushCriteriaBuilder, then createAndPredicate walks each OR group,
 * turns every EQUALS or LIKE filter into a leaf predicate, wraps each group with or, and joins the
 * groups with and. The resulting predicate's toString is the condition text. Subclasses pick the
 * entity through their criteria builder and may override getDecodedExpression.
 */
package com.ibm.pushworks.server.result.filter.sql;

import com.ibm.pushworks.server.result.filter.ANDSearchFilter;
import com.ibm.pushworks.server.result.filter.ORSearchFilter;
import com.ibm.pushworks.server.result.filter.Operator;
import com.ibm.pushworks.server.result.filter.PredicateBuilder;
import com.ibm.pushworks.server.result.filter.PushWorksFilterException;
import com.ibm.pushworks.server.result.filter.SearchFilter;

import java.util.ArrayList;
import java.util.List;

public abstract class PredicateSQLBuilder extends PredicateBuilder implements
		IPredicateSQLBuilder {

	public PredicateSQLBuilder(ANDSearchFilter andSearchFilter) {
		super(andSearchFilter);

	}

	/**
	 * Reads the inherited andSearchFilter; the builder passed in decides which predicate subclass,
	 * and so which path prefix, the text uses.
	 */
	protected PushPredicate createAndPredicate(PushCriteriaBuilder qb)
			throws PushWorksFilterException {
		
		List<ORSearchFilter> orSearchFilters = andSearchFilter.getORSearchFilters();
		List<PushPredicate> andOrPushPredicateList = new ArrayList<PushPredicate>();

		for (ORSearchFilter orSearchFilter : orSearchFilters) {
			List<SearchFilter> searchFilterList = orSearchFilter
					.getSearchFilter();
			List<PushPredicate> orPushPredicateList = new ArrayList<PushPredicate>();
			for (SearchFilter searchFilter : searchFilterList) {
				Operator searchFilterOperator = searchFilter.getOperator();

				switch (searchFilterOperator) {
				case EQUALS:

					// The value is decoded first, then passed through escapeSlash, escapeComma and
					// escapeQuote in that order before it reaches the builder.
					orPushPredicateList.add(qb.equal(
							searchFilter.getName(),
								escapeQuote(
									escapeComma(
											escapeSlash(
											getDecodedExpression(searchFilter.getName(),searchFilter.getExpression())
								))))
					);

					break;
				case LIKE:

					// The % wildcards are added after escaping, so they stay unescaped and let the
					// value match anywhere in the field.
					orPushPredicateList
							.add(qb.like(
									searchFilter.getName(),
									"%"
											+ escapeQuote(
													escapeComma(
															escapeSlash(
															getDecodedExpression(searchFilter.getName(),searchFilter.getExpression())
													)))
											+ "%"));

					break;
				// Operators other than EQUALS and LIKE add nothing to the group.
				default:
					break;
				}
			}
			// Each group becomes one OR predicate, even with a single filter; the OR constructor
			// adds parentheses only for two or more members.
			andOrPushPredicateList.add(qb.or(orPushPredicateList
					.toArray(new PushPredicate[] {})));

		}
		return qb.and(andOrPushPredicateList.toArray(new PushPredicate[] {}));

	}

	protected abstract PushCriteriaBuilder createPushCriteriaBuilder();

	@Override
	public String build(String namedQueryString) throws PushWorksFilterException {

		PushPredicate andPredicate = createAndPredicate(createPushCriteriaBuilder());

		// The condition is concatenated with no separator, so namedQueryString must already end
		// where the condition should start.
		return namedQueryString + andPredicate.toString();
	}

}
