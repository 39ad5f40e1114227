/*
 * Base for query builders that read a shared ANDSearchFilter, with text helpers for filter values;
 * getDecodedExpression returns the value unchanged unless a subclass checks or rewrites it.
 */
package com.ibm.pushworks.server.result.filter;

public abstract class PredicateBuilder {

    protected ANDSearchFilter andSearchFilter;

    public PredicateBuilder(ANDSearchFilter andSearchFilter) {
        this.andSearchFilter = andSearchFilter;
    }

    protected String escapeQuote(String expression) {
        return expression.replace("'", "''");
    }

    protected String escapeSlash(String expression) {
        return expression.replace("\\\\", "\\");
    }

    protected String escapeComma(String expression) {
        return expression.replace("\\,", ",");
    }

    protected String escapeAt(String expression) {
        // Puts two backslash characters before every @ in the value.
        return expression.replace("@", "\\\\@");
    }

    protected String getDecodedExpression(String field, String expression)
            throws PushWorksFilterException {
        return expression;
    }

}
