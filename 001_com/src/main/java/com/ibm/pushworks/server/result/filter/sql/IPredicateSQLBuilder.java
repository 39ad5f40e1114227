/*
 * Contract for turning a named query string into one with filter conditions appended;
 * PredicateSQLBuilder implements it.
 */
package com.ibm.pushworks.server.result.filter.sql;

public interface IPredicateSQLBuilder {

	public String build(String namedQueryString);
}
