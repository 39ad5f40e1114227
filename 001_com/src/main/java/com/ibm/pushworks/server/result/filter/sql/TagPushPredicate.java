/*
 * Renders tag filter conditions as SQL text for PushPredicate's constructors, accepting only name
 * and description and mapping them to t.name and t.description. Any other field is logged and
 * rejected with PushWorksFilterException, which stops the whole filter build.
 */
package com.ibm.pushworks.server.result.filter.sql;

import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.result.filter.Operator;
import com.ibm.pushworks.server.result.filter.PushWorksFilterException;

import java.util.Arrays;

public class TagPushPredicate extends PushPredicate {
		
	private final static PushWorksLogger logger = new PushWorksLogger(
			TagPushPredicate.class,
			BaseLogger.MessagesBundles.CORE);
	
	public static final String[] fieldNames = {"name", "description" };
	
	public TagPushPredicate(PushPredicate[] predicates,
			CONDITIONS conditions) {
		super(predicates, conditions);
	}
	
	public TagPushPredicate(String key, Operator op, String expression){
		super(key, op, expression);
	}

	@Override
	public String getPath(String field) {
		final String METHOD="getPath";
		// Invoked from the superclass constructor, so the lookup relies only on the static
		// fieldNames; the match is case-sensitive, so Name is rejected.
		if (Arrays.asList(fieldNames).contains(field)) {
			return "t."+field;
		}else{
			//throw error
			logger.error(METHOD, "logger.filterParseError", "Unknown parameter "+field );
			throw new PushWorksFilterException("logger.filterParseError", "Unknown parameter "+field );
		}
	}

}
