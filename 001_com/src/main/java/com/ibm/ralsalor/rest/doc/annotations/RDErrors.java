package com.ibm.ralsalor.rest.doc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
/**
 * RDErrors describes the set of all errors emitted by a REST API
 * 
 * use RDError to take an input of attribute value pairs describing the error <{@link RDError}> 
 */
public @interface RDErrors {
	RDError[] value ();

}
