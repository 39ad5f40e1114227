/*
 * Renders one device filter condition, or an AND/OR combination of them, as SQL text by supplying
 * the field-to-path mapping that PushPredicate's leaf constructors call. Only names listed in
 * fieldNames are accepted, each prefixed with d.; any other name is logged and rejected with
 * PushWorksFilterException.
 */
package com.ibm.pushworks.server.result.filter.sql;

import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.result.filter.Operator;
import com.ibm.pushworks.server.result.filter.PushWorksFilterException;

import java.util.Arrays;

public class DevicePushPredicate extends PushPredicate {
		
	private final static PushWorksLogger logger = new PushWorksLogger(
			DevicePushPredicate.class,
			BaseLogger.MessagesBundles.CORE);

	
	public static final String FIELD_NAME_PLATFORM = "platform";
	
	/**
	 * Matched exactly and case-sensitively by getPath; the platform entry must stay listed or
	 * every platform condition fails.
	 */
	public static final String[] fieldNames = {"deviceId", "applicationId", "platform", "userId", "token", "locale", "latitude", "longitude", "userAgent", "status", "key" };
	
	public DevicePushPredicate(PushPredicate[] predicates,
			CONDITIONS conditions) {
		super(predicates, conditions);
	}

	public DevicePushPredicate(String key, Operator op, String expression){
		super(key, op, expression);
	}
	
	/**
	 * Used for platform equality, where the value is rendered as an enum constant reference
	 * instead of a quoted literal.
	 */
	public DevicePushPredicate(String key, Operator op, Platform platform){
		super(key, op, platform);
	}

	/**
	 * Runs from the superclass constructor, so it may rely only on static state such as
	 * fieldNames; for example userId becomes d.userId.
	 */
	@Override
	public String getPath(String field) {
		final String METHOD="getPath";
		if (Arrays.asList(fieldNames).contains(field)) {
			return "d."+field;
		}else{
			//throw error
			logger.error(METHOD, "logger.filterParseError", "Unknown parameter "+field );
			throw new PushWorksFilterException("logger.filterParseError", "Unknown parameter "+field );
		}
	}

}
