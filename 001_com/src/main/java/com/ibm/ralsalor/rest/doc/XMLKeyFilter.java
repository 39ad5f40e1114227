/*
 * Supplies singular and plural forms of a key to RestMethod rendering.
 */
package com.ibm.ralsalor.rest.doc;

public interface XMLKeyFilter {
  String singularKey(String key);
  String pluralKey(String key);
}
