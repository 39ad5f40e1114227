/*
 * Limits tag filters to the name and description fields, used unchanged as query paths, with no
 * checks on values or operators.
 */
package com.ibm.pushworks.server.result.filter.cloudant;

import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.result.filter.ANDSearchFilter;
import com.ibm.pushworks.server.result.filter.Operator;
import com.ibm.pushworks.server.result.filter.PushWorksFilterException;

import java.util.Arrays;

public class TagPredicateCloudantBuilder extends PredicateCloudantBuilder {

	public static final String FIELD_NAME_PLATFORM = "platform";

	private static final PushWorksLogger logger = new PushWorksLogger(
			DevicePredicateCloudantBuilder.class, BaseLogger.MessagesBundles.CORE);
	/**
	 * Only these two names pass getPath, case-sensitively; any other field, such as Name, aborts
	 * the build.
	 */
	public static final String[] fieldNames = { "name", "description" };

	public TagPredicateCloudantBuilder(ANDSearchFilter andSearchFilter) {
		super(andSearchFilter);
	}

	@Override
	protected String getPath(String name) {

		final String sourceMethod = "getPath";

		if (!Arrays.asList(fieldNames).contains(name)) {
			logger.error(sourceMethod, "logger.filterParseError",
					"Unknown parameter " + name);
			throw new PushWorksFilterException("logger.filterParseError",
					("Unknown parameter " + name));
		}

		return name;
	}

	/**
	 * Returns the value as given, so escaping is left entirely to the builder.
	 */
	@Override
	protected String getDecodedExpression(String field, String expression)
			throws PushWorksFilterException {
		return expression;
	}

    @Override
    protected void validateOperator(Operator operator, String fieldName) {
        // no validation required here
    }
}
