package com.ibm.ralsalor.rest.doc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation will enable special annotation for responses in the format
 * 			{
 *				"id": "xxxxxxxx",
 *				"status": <boolean>
 *					"msg" : {
 *						"prop1" : "val1",
 *						"prop2" : "val2"
 *					}
 *			}
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RDResponseTransaction {
    public String descr() default "" ;
    
    /**
        * XML root element
        */
  public String xmlroot() default "" ;
  
  /**
   * type, detaildescr and descrImplClass have no default and must always be given. descr, xmlroot,
   * ignoreFromDescrImplClass and additionalRules may be omitted.
   */
  public String type();
  
  public String detaildescr(); 
  
  public Class<?> [] descrImplClass();
  public String[] 	ignoreFromDescrImplClass() default {};
  
  public RDObjectRule[] additionalRules() default {};

}
