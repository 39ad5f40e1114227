/*
 * Runtime-visible class annotation giving a filter's path mappings and sort priority; lower
 * priorities sort first in WLFilterPriorityComparator.
 */
package com.ralsalor.adapters.rest.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WLFilterMappings {

	String[] mappings() default {"/*"};
	int priority() default Integer.MAX_VALUE;

	
}
