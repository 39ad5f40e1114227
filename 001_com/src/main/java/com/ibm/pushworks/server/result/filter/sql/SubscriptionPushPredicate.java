/*
 * Renders subscription filter conditions as SQL text by mapping allowed field names to paths under
 * s for PushPredicate's constructors. Names outside fieldNames are logged and rejected with
 * PushWorksFilterException. There is no enum-valued constructor, so every leaf value is a quoted
 * literal.
 */
package com.ibm.pushworks.server.result.filter.sql;

import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.result.filter.Operator;
import com.ibm.pushworks.server.result.filter.PushWorksFilterException;

import java.util.Arrays;

public class SubscriptionPushPredicate extends PushPredicate {
		
	/**
	 * Read by getPath during superclass construction, so it must remain static.
	 */
	public static final String[] fieldNames = { "tagName", "userId", "state", "options", "alias", "deviceId" };
	
	private final static PushWorksLogger logger = new PushWorksLogger(
			SubscriptionPushPredicate.class,
			BaseLogger.MessagesBundles.CORE);
	
	public SubscriptionPushPredicate(PushPredicate[] predicates, CONDITIONS conditionType) {
		super(predicates, conditionType);
	}
	public SubscriptionPushPredicate(String key, Operator op, String expression){
		super(key, op, expression);
	}

	@Override
	public String getPath(String field) {
		final String METHOD="getPath";
		
		// Exact, case-sensitive lookup; for example tagName gives s.tagName and deviceId gives
		// s.device.deviceId.
		if (Arrays.asList(fieldNames).contains(field)) {
			//in a subscription, deviceId is reached through device.deviceId
			if (field.equals("deviceId")) {
				return "s.device."+field;
			} else {
				return "s."+field;
			}
		}else{
			//throw error
			logger.error(METHOD, "logger.filterParseError", "Unknown parameter "+field );
			throw new PushWorksFilterException("logger.filterParseError", "Unknown parameter "+field );
		}
	}

}
