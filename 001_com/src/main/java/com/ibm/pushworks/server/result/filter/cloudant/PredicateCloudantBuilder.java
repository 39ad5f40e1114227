/*
 * Turns a parsed filter into Cloudant query operations. Each OR group's conditions are mapped
 * through the subclass hooks for field path, value check and operator check, then joined by
 * buildQueryString with OR and wrapped as one operation. The result holds one entry per non-empty
 * group, in group order.
 */
package com.ibm.pushworks.server.result.filter.cloudant;

import com.ibm.pushworks.server.core.PushServiceCloudantStore;
import com.ibm.pushworks.server.result.filter.ANDSearchFilter;
import com.ibm.pushworks.server.result.filter.ORSearchFilter;
import com.ibm.pushworks.server.result.filter.Operator;
import com.ibm.pushworks.server.result.filter.PredicateBuilder;
import com.ibm.pushworks.server.result.filter.SearchFilter;

import java.util.ArrayList;
import java.util.List;

public abstract class PredicateCloudantBuilder extends PredicateBuilder
        implements IPredicateCloudantBuilder {

    public PredicateCloudantBuilder(ANDSearchFilter andSearchFilter) {
        super(andSearchFilter);
    }

	/**
	 * Maps a filter name to its query path, throwing for names the subclass does not allow.
	 */
	protected abstract String getPath(String name);
    protected abstract void validateOperator(Operator operator,
            String fieldName);

	@Override
	public List<PushServiceCloudantStore.CloudantQueryIndexOperation> build() {
		ArrayList<PushServiceCloudantStore.CloudantQueryIndexOperation> andConditions = new ArrayList<>();
		for (ORSearchFilter orSearchFilter : andSearchFilter
				.getORSearchFilters()) {
			ArrayList<PushServiceCloudantStore.CloudantQueryIndexOperation> orConditions = new ArrayList<>();
			for (SearchFilter searchFilter : orSearchFilter.getSearchFilter()) {
				String name = getPath(searchFilter.getName());
				// Order: check or decode the raw value, collapse doubled backslashes, then drop
				// the backslash before commas, so x\,y becomes x,y.
				String value = escapeComma(escapeSlash(getDecodedExpression(
						searchFilter.getName(), searchFilter.getExpression())));

				switch (searchFilter.getOperator()) {
				case LIKE:
				    validateOperator(Operator.LIKE, searchFilter.getName());
					// LIKE values also get two backslashes before each @.
					orConditions.add(new PushServiceCloudantStore.CloudantQueryIndexOperation(name,
							PushServiceCloudantStore.IndexOperator.LIKE, escapeAt(value)));
					break;
				case EQUALS:
					PushServiceCloudantStore.IndexOperator operator = PushServiceCloudantStore.IndexOperator.EQUAL_STRING;
					// Compares the mapped path, so only a builder whose path is exactly status
					// gets number-or-boolean equality.
					if("status".equals(name)){
						operator = PushServiceCloudantStore.IndexOperator.EQUAL_NUMBER_BOOLEAN;
					}
					orConditions.add(new PushServiceCloudantStore.CloudantQueryIndexOperation(name, operator, value));
					break;
				default:
					break;
				}

			}
			if (orConditions.size() > 0) {
				String queryString = PushServiceCloudantStore.buildQueryString(
						orConditions, PushServiceCloudantStore.CombinationOperator.OR);
				andConditions.add(new PushServiceCloudantStore.CloudantQueryIndexOperation(queryString));
			}
		}
		return andConditions;
	}
}
