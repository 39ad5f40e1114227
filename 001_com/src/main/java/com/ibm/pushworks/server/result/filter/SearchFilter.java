package com.ibm.pushworks.server.result.filter;

/**
 * One condition of a filter string: a field name, an operator and the expression to compare with.
 */
public class SearchFilter {

	private final String name;
	private final Operator operator;
	private final String expression;

	public SearchFilter(String name, Operator operator, String expression) {
		this.name = name;
		this.operator = operator;
		this.expression = expression;
	}

	public String getName() {
		return name;
	}

	public Operator getOperator() {
		return operator;
	}

	public String getExpression() {
		return expression;
	}
}
