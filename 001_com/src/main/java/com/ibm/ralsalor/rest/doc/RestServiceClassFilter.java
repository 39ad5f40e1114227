/*
 * Decides whether a locator's return type gets walked for more endpoints.
 */
package com.ibm.ralsalor.rest.doc;

public interface RestServiceClassFilter {
  boolean isRestServiceClass(Class<?> clazz);
}
