package com.ibm.ralsalor.rest.doc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so a documentation tool can read it by reflection, and allowed only on fields.
 * descr is the only member without a default, so every use must supply it; the others may stay
 * empty.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target ({ElementType.FIELD})
/**
 * This annotation allows to provide documentation to one of attributes/element 
 * of an object/class. The data element is intended to represented parameters of JSON/XML payload format/grammar.
 */
public @interface RDAttr {
    /* JSON / html key - provide a custom key that will be used while publishing the document. */
    public String key() default "";
    
    /* attribute type. Of there is an optional tag rule, use it to let the parser catch up
     * scalar data types are:
     * 	string,
     *  number,
     *  object,
     *  boolean,
     *  ...
     */ 
    public String type() default "";
    
    /* The description of attribute */
    public String descr();
    
    /* Example value for attribute */
    public String sampleval() default "";
    
    /* reference - reference explicitly any element that is relevant to the attribute.
     * if the rule has a name, it's possible to use explicit reference.
     */
    public String reference() default "";
}
