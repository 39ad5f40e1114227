package com.ibm.ralsalor.rest.doc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation to group all form data parameters that are applicable by a REST API
 * i.e. in a request the form data parameters that are supported.
 * ACCEPT a list of {@link RDFormData}
 * 
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RDFormDataParameters {
	/**
	 * Named value, so the array can be written directly inside the annotation without naming the
	 * member.
	 */
	RDFormData[] value();
}
