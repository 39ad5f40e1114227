package com.ibm.ralsalor.rest.doc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this class to provide the base url for all REST APIs in the class.
 * 
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface RDBaseURL {
	/**
	 * Shared default for baseURL below; changing it changes every class that omits baseURL.
	 */
	public static final String BASEURL = "https://www.example.com/worklightadmin";
	public String baseURL() default BASEURL;
	public String basePath() default "";
}
