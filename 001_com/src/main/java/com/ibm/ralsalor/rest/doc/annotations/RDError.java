package com.ibm.ralsalor.rest.doc.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Use RDError annotation to describe the errors that can be emitted by a REST API.
 * 
 * eg :
 * 401, "Indicates that authentication is required. This error occurs when you try to access secured resource, the requester was not authenticated and session was timed out"
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RDError {
	/**
	 * Neither member has a default, so each use gives a code such as 401 and its description.
	 */
	int code();
	String descr();
}
