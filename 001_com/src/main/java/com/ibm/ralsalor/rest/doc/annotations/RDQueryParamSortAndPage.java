package com.ibm.ralsalor.rest.doc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * use RDQueryParamSortAndPage to indicate a specific pattern of Query Param use
 * when a REST API supports sort and page params in the query string
 * 
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RDQueryParamSortAndPage {
	/* whether offset is supported for paging through results */
	public boolean supportOffset() default true;
	/* whether bookmark is supported for paging through results */
	public boolean supportBookmark() default true;
	/* use this to provide the column names for sorting */
	public String[] sortkeys();
}
