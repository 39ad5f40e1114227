package com.ibm.ralsalor.rest.doc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation to provide a list of all header params supported by a REST API
 * ACCEPT a list of {@link RDHeaderParam}
 * 
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RDHeaderParams {
	/**
	 * Named values, not value, so uses must write values = { ... } explicitly.
	 */
	RDHeaderParam[] values();
}
