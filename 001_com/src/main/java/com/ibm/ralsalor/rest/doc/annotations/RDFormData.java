package com.ibm.ralsalor.rest.doc.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
/**
 * Use this RDFormData annotation to describe Name Value pairs in the form data in a request
 * 
 * 
 */
public @interface RDFormData {
	/**
	 * Provide key of the name value pair
	 * @return key of the form data
	 */
	public String key() default "";
	
	/**
	 * Type of the value, or data type. it can go to any parser
	 * @return form data type of the value
	 */
	public String type() default "";
	
	/**
	 * Description of the form data
	 * @return description of form data
	 */
	public String descr();
}
