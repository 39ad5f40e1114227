package com.ibm.ralsalor.rest.doc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
/**
 * Use RDDescription annotation to describe a REST API.
 * 
 */
public @interface RDDescription {
	/**
	 * title and shortdescr have no default, so every annotated method must set both.
	 */
	String title();
	String shortdescr();
	/* detailed descr */
	String descr() default "";
	/* special note, critical info to show specifically */
	String note() default "";
}
