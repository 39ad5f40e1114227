package com.ibm.ralsalor.rest.doc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
/**
 *  This annotation describes the payload that must be sent to REST API
 */
public @interface RDPayload {
	/**
	 * Payload format/grammar description - Optional, when sachema is not intended, use this to describe the grammar with a narrative text
	 * @return
	 */
	public String descr() default "";
	
	/* The rule set - RDObjectRule is an Anchor Annotation for my document tool */
	public RDObjectRule[] grammar() default {};
	
	/**
	 * XML root element
	 */
	public String xmlroot() default "" ;
	/**
	 * By default only JSON is marked as supported. supportXML must be turned on explicitly, and
	 * xmlroot stays empty unless given.
	 */
	public boolean supportJSON() default true;
	public boolean supportXML() default false;
}
