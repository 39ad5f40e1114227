package com.ibm.ralsalor.rest.doc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
/**
 * Use this annotation to document the Response of a REST API
 */
public @interface RDResponse {
    public String descr() default "";
    
    /* The rule set - RDObjectRule is an Anchor Annotation for my document tool */
    public RDObjectRule[] grammar () default {};
    
    /**
        * XML root element
        */
    public String xmlroot() default "" ;
    public Class<?> [] supportClass() default {} ;

}
