/*
 * Limits subscription filters to six field names, mapping deviceId to the nested path
 * device.deviceId and passing values and operators through unchecked.
 */
package com.ibm.pushworks.server.result.filter.cloudant;

import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.result.filter.ANDSearchFilter;
import com.ibm.pushworks.server.result.filter.Operator;
import com.ibm.pushworks.server.result.filter.PushWorksFilterException;

import java.util.Arrays;

public class SubscriptionPredicateCloudantBuilder extends
		PredicateCloudantBuilder {

	private static final PushWorksLogger logger = new PushWorksLogger(
			DevicePredicateCloudantBuilder.class, BaseLogger.MessagesBundles.CORE);
	/**
	 * Matched case-sensitively; none maps to status, so every EQUALS here uses string equality.
	 */
	public static final String[] fieldNames = { "tagName", "userId", "state",
			"options", "alias", "deviceId"};

	public SubscriptionPredicateCloudantBuilder(ANDSearchFilter andSearchFilter) {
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
		} else {
			// deviceId==d1 becomes a condition on device.deviceId; other names are used as given.
			if (name.equals("deviceId")) {
				return "device.deviceId";
			} else {
				return name;
			}
		}
	}

	/**
	 * Values reach the builder's unescaping unchanged, with no per-field check.
	 */
	@Override
	protected String getDecodedExpression(String field, String expression)
			throws PushWorksFilterException {
		return expression;
	}

    /**
     * Both == and =@ are allowed on every field.
     */
    @Override
    protected void validateOperator(Operator operator, String fieldName) {
        // no validation required here
    }

}
