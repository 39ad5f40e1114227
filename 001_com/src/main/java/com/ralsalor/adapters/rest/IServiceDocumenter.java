/*
 * Contract for building a JSON array of API documentation from a set of classes; implementations
 * may fail with I/O, class loading or JSON errors.
 */
package com.ralsalor.adapters.rest;

import java.io.IOException;
import java.util.Set;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;

public interface IServiceDocumenter {
	JSONArray getAPIDocs(Set<Class<?>> set) throws IOException, ClassNotFoundException, JSONException;
}
