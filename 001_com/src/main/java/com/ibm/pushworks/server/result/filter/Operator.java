/*
 * Filter operators by token; the parser relies on both tokens having length two.
 */
package com.ibm.pushworks.server.result.filter;

public enum Operator {

	EQUALS("=="), LIKE("=@");

	String operatorStr;

	private Operator(String operatorStr) {
		this.operatorStr = operatorStr;
	}

}
