/*
 * Holds one SQL condition as text, fixed at construction and returned by toString. Leaf
 * constructors build path, operator and value through the subclass's getPath and
 * SQLOperatorMapper, while the array constructor joins existing predicates' text with OR or AND.
 */
package com.ibm.pushworks.server.result.filter.sql;

import com.ibm.pushworks.server.result.filter.Operator;

public abstract class PushPredicate {

	private String predicateString = "";
	
	public enum CONDITIONS{
		OR_CONDITION,
		AND_CONDITION
	}

	public PushPredicate(String key, Operator op, String expression) {

		// getPath is a subclass method called before subclass constructors run, so it must not
		// depend on instance fields.
		predicateString = (getPath(key) + " " + new SQLOperatorMapper()
				.get(op) + " '" + expression + "'");
	}
	
	public PushPredicate(String key, Operator op, Enum enumVariable) {

		predicateString = (getPath(key) + " " + new SQLOperatorMapper()
				.get(op) + " " + enumVariable.getClass().getName() + "." + enumVariable.name());
	}

	public abstract String getPath(String field);
	
	/**
	 * An empty array leaves the text empty; OR groups of two or more are parenthesized and AND
	 * lists never are, so a and b under OR give (a OR b).
	 */
	public PushPredicate(PushPredicate[] predicates, CONDITIONS conditionType) {
		
		if (predicates.length==0) {
			return;
		}
		
		if (conditionType == CONDITIONS.OR_CONDITION && predicates.length>1) {
			predicateString = predicateString + "(";
		}

		for (int i = 0; i < predicates.length - 1; i++) {
			
			if (conditionType == CONDITIONS.OR_CONDITION) {

				predicateString = predicateString + predicates[i] + " OR ";
			} else {

				predicateString = predicateString + predicates[i] + " AND ";
			}
		}

		predicateString = predicateString + predicates[predicates.length - 1];

		if (conditionType == CONDITIONS.OR_CONDITION && predicates.length>1) {
			predicateString = predicateString + ")";
		}
	}

	@Override
	public String toString() {

		return predicateString;
	}

}
