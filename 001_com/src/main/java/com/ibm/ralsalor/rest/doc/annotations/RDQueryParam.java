package com.ibm.ralsalor.rest.doc.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
/**
 * Use this RDQueryParam annotation to describe Name Value pairs in the query string in a request.
 * 
 * 
 */
public @interface RDQueryParam {
	/**
	 * Provide key name
	 * @return string containg key in the name value pair
	 */
	public String key();
	
	/**
	 * Description of the query string value
	 * @return description of query string value
	 */
	public String descr();
	
	/**
	 * Example value for query string value
	 * @return sample value for query string
	 */
	public String sampleval();
}
