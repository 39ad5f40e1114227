/*
 * Restricts device filters to a fixed set of field names, which pass through unchanged as query
 * paths. It adds two platform checks: the value must be exactly one of five one-letter codes, and
 * the LIKE operator is refused on platform.
 */
package com.ibm.pushworks.server.result.filter.cloudant;

import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.result.filter.ANDSearchFilter;
import com.ibm.pushworks.server.result.filter.Operator;
import com.ibm.pushworks.server.result.filter.PushWorksFilterException;

import java.util.Arrays;

public class DevicePredicateCloudantBuilder extends PredicateCloudantBuilder {

	public static final String FIELD_NAME_PLATFORM = "platform";

	private static final PushWorksLogger logger = new PushWorksLogger(
			DevicePredicateCloudantBuilder.class, BaseLogger.MessagesBundles.CORE);
	/**
	 * Allowed names, matched case-sensitively by List.contains, so Platform or deviceid is
	 * rejected.
	 */
	public static final String[] fieldNames = { "deviceId", "applicationId",
			FIELD_NAME_PLATFORM, "userId", "token", "locale", "latitude",
			"longitude", "userAgent", "status", "key" };

	public DevicePredicateCloudantBuilder(ANDSearchFilter andSearchFilter) {
		super(andSearchFilter);
	}

	@Override
	protected String getPath(String name) {

		final String sourceMethod = "getPath";

		// Any name outside the list aborts the whole build.
		if (!Arrays.asList(fieldNames).contains(name)) {
			logger.error(sourceMethod, "logger.filterParseError",
					"Unknown parameter " + name);
			throw new PushWorksFilterException("logger.filterParseError",
					("Unknown parameter " + name));
		}

		return name;
	}

	@Override
	protected String getDecodedExpression(String field, String expression)
			throws PushWorksFilterException {
		final String sourceMethod = "getDecodedExpression";

		// Runs on the raw expression before the builder's unescaping, so platform==G passes while
		// platform==g or platform==GA fails.
		if (field.equals(FIELD_NAME_PLATFORM)) {
			if (!expression.equals("G")
					&& !expression.equals("A")
					&& !expression.equals("M")
					&& !expression.equals("W")
					&& !expression.equals("S")) {
				logger.error(sourceMethod, "logger.filterParseError",
						"Invalid Platform " + expression);
				throw new PushWorksFilterException("logger.filterParseError",
						("Invalid Platform " + expression));
			}
			return expression;
		} else {
			return expression;
		}
	}

    @Override
    protected void validateOperator(Operator operator, String fieldName) {
        // The builder calls this only for LIKE and after getDecodedExpression, so platform=@X
        // fails on the value and platform=@G fails here.
        if (fieldName.equals(FIELD_NAME_PLATFORM) && operator == Operator.LIKE) {
            logger.error("validateOperator", "logger.filterParseError",
                    "Invalid Platform comparision");
            throw new PushWorksFilterException("logger.filterParseError",
                    ("Invalid Platform comparision"));
        }
    }
}
