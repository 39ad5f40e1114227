package com.ralsalor.core.auth;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The OAuth scope that protects a JAX-RS adapter resource, on its method or its class; with
 * enabled false the resource is not protected.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface OAuthSecurity {

	String scope() default "";

	boolean enabled() default true;
}
