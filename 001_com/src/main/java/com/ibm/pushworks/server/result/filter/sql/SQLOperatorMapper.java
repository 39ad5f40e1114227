/*
 * Maps filter operators to SQL keywords; each new instance fills itself in its instance
 * initializer.
 */
package com.ibm.pushworks.server.result.filter.sql;

import com.ibm.pushworks.server.result.filter.Operator;

import java.util.HashMap;

public class SQLOperatorMapper extends HashMap<Operator, String> {

	private static final long serialVersionUID = 1L;

	{
		put(Operator.EQUALS, "=");
		put(Operator.LIKE, "LIKE");

	}

}
