package com.ibm.ralsalor.rest.doc.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
/**
 * Use this RDHeaderParam annotation to describe param name:value in the header of a REST API.
 * 
 * 
 */
public @interface RDHeaderParam {
	/**
	 * Only defaultVal has a default; key, descr and optional must always be given.
	 */
	public String key();
	public String descr();
	public boolean optional();
	public String defaultVal() default "";
}
