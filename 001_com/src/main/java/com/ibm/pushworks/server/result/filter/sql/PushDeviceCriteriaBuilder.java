/*
 * Creates DevicePushPredicate instances for PredicateSQLBuilder and adds platform-specific rules.
 * An equality on the platform field becomes an enum constant reference instead of a quoted string,
 * and only the constants G, A, M, S and W are accepted. Any LIKE on platform is rejected. Other
 * fields and the OR/AND combinations go straight to DevicePushPredicate.
 */
package com.ibm.pushworks.server.result.filter.sql;

import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.result.filter.Operator;
import com.ibm.pushworks.server.result.filter.PushWorksFilterException;

public class PushDeviceCriteriaBuilder extends PushCriteriaBuilder {
	
	private final static PushWorksLogger logger = new PushWorksLogger(
			PushDeviceCriteriaBuilder.class,
			BaseLogger.MessagesBundles.CORE);

	@Override
	public PushPredicate equal(String searchFilterName, String decodedExpression) {
		final String METHOD="equal";
		
		// The field name is compared exactly, so a differently cased name such as Platform takes
		// the generic branch and then fails in getPath.
		if (searchFilterName.equals(DevicePushPredicate.FIELD_NAME_PLATFORM)) {
			//special case handling for for platform.
			//note, searchFilterName= platform, decodedExpression = W/A/M/S/G
			
			if (decodedExpression.equals(Platform.G.name())) {
				// Each test compares against the constant's name, case included, so a lowercase a
				// falls through to the error; a match renders d.platform = followed by the
				// constant's class name and name, such as ending in .G.
				return new DevicePushPredicate(searchFilterName, Operator.EQUALS, Platform.G);
			}else if(decodedExpression.equals(Platform.A.name())){
				return new DevicePushPredicate(searchFilterName, Operator.EQUALS, Platform.A);
			}else if(decodedExpression.equals(Platform.M.name())){
				return new DevicePushPredicate(searchFilterName, Operator.EQUALS, Platform.M);
			}else if(decodedExpression.equals(Platform.S.name())){
				return new DevicePushPredicate(searchFilterName, Operator.EQUALS, Platform.S);
			}else if(decodedExpression.equals(Platform.W.name())){
				return new DevicePushPredicate(searchFilterName, Operator.EQUALS, Platform.W);
			}else{
				// Any value other than the five names is logged and rejected; equal declares no
				// throws clause, so PushWorksFilterException is unchecked and propagates out
				// through build.
				logger.error(METHOD, "logger.filterParseError", "Invalid Platform "+decodedExpression );
				throw new PushWorksFilterException("logger.filterParseError", "Invalid Platform "+decodedExpression );
			}
			
		}else{
		
			// Non-platform fields become quoted literals; for example locale with en renders as
			// d.locale = 'en'.
			return new DevicePushPredicate(searchFilterName, Operator.EQUALS, decodedExpression);
		}
	}

	@Override
	public PushPredicate like(String searchFilterName, String decodedExpression) {
		final String METHOD="like";
		
		if (searchFilterName.equals(DevicePushPredicate.FIELD_NAME_PLATFORM)) {
			// LIKE on platform is never allowed, whatever the pattern, and the message reuses the
			// invalid-platform wording.
			logger.error(METHOD, "logger.filterParseError", "Invalid Platform "+decodedExpression );
			throw new PushWorksFilterException("logger.filterParseError", "Invalid Platform "+decodedExpression );
		}else{
			return new DevicePushPredicate(searchFilterName, Operator.LIKE, decodedExpression);
		}
	}

	@Override
	public PushPredicate or(PushPredicate[] pushPredicates) {
		// OR and AND only wrap the members; the joining and parentheses come from the
		// PushPredicate array constructor.
		return new DevicePushPredicate(pushPredicates, PushPredicate.CONDITIONS.OR_CONDITION);
	}
	
	@Override
	public PushPredicate and(PushPredicate[] pushPredicates) {
		return new DevicePushPredicate(pushPredicates, PushPredicate.CONDITIONS.AND_CONDITION);
	}

}
