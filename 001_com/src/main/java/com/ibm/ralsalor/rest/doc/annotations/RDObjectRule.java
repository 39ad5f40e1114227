package com.ibm.ralsalor.rest.doc.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** 
 * this annotation works in conjunction with RDAttr, RDFormData or CUSTOM arrays.
 * For each intended custom/final class, put an rule in this like,
 * 
 * @RDObjectRule ( implementationClass = ApplicationDataDir.class , p = {
			@RDAttr(key = "key", type = "string", descr = "Key of the attribute"),
			@RDAttr(key= "subDirs", type = "array<string>", descr="list containing path names")
	})
 * 
 */

@Retention(RetentionPolicy.RUNTIME)
public @interface RDObjectRule {
		/**
		 * Every member has a default, so any subset may be set. The example in the type comment
		 * sets implementationClass and p together.
		 */
		String name() default "";
		RDAttr[] p () default {};
		RDAttr[] a () default {};
		RDAttr[] o () default {};
		Class<?>[] implementationClass() default {};
		String[] ignore() default {};
		/**
		 * copyFrom : copy all rules and table components from the mentioned class
		 */
		String copyFrom() default "";
}
