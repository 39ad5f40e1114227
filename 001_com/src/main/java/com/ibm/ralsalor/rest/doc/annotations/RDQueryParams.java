package com.ibm.ralsalor.rest.doc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * use RDQueryParams annotation to provide a list of all reserved query param,
 * along with sort and page option support
 * ACCEPT a list of {@link RDQueryParam}
 * 
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RDQueryParams {
	RDQueryParam[] value();
}
