package com.ibm.ralsalor.rest.doc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
/**
 * RDRoles is to document the permission or roles that a user has to be assigned to, 
 * to access the API. If an API needs role X and role Y, use 'and'.
 * E.g. @RDRoles ( {"roleA", "&&", "ReadCliet"}
 * 
 * 
 */
public @interface RDRoles {
	// A plain string array. An operator such as "&&" is written as its own element between role
	// names.
	String[] value();
}
