package com.ralsalor.common.type;

/**
 * The kinds of procedure the development invoke page runs: an adapter's JavaScript procedure, or a
 * back-end call built from the request (HTTP, SQL statement, SQL stored procedure).
 */
public enum DynamicProcedureType {
    JAVASCRIPT, HTTP, SQL_STATEMENT, SQL_STORED_PROCEDURE;

    /**
     * The type named by the last segment of a path such as /invoke or /invoke/http, in any letter
     * case; a path with no segment after /invoke names JAVASCRIPT.
     */
    public static DynamicProcedureType fromRequestPath(String pathInfo) {
        String path = pathInfo == null ? "" : pathInfo.replaceAll("/+$", "");
        String type = path.substring(path.lastIndexOf('/') + 1);
        if (type.isEmpty() || type.equalsIgnoreCase("invoke")) {
            return JAVASCRIPT;
        }
        return valueOf(type.toUpperCase());
    }
}
