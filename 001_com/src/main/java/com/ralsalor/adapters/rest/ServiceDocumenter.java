/*
 * Builds a JSON description of JAX-RS endpoints by reflection. getAPIDocs walks the public methods
 * of each class that has a class-level @Path, and static helpers work out the HTTP verb, join the
 * class and method paths, copy the media types and list the annotated parameters. No state is kept
 * between calls, and each call returns a new array.
 */
package com.ralsalor.adapters.rest;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.FormParam;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Documents the resources of a JAX-RS adapter application: one entry for each resource method of each class
 * with a @Path, giving its class, Java method, HTTP method, path, media types and parameters.
 */
public class ServiceDocumenter implements IServiceDocumenter {

	public JSONArray getAPIDocs(Set<Class<?>> set) throws JSONException {
		JSONArray docs = new JSONArray();
		for (Class<?> c : set) {
			Path classPath = c.getAnnotation(Path.class);
			if (classPath == null) {
				continue;
			}
			// getMethods also returns inherited public methods, including those of Object. Methods
			// with neither a verb annotation nor a @Path are dropped by the check below. A method
			// with only @Path is kept, with an empty httpMethod.
			for (Method m : c.getMethods()) {
				String httpMethod = httpMethodOf(m);
				Path methodPath = m.getAnnotation(Path.class);
				if (httpMethod == null && methodPath == null) {
					continue;
				}
				JSONObject doc = new JSONObject();
				doc.put("class", c.getName());
				doc.put("javaMethod", m.getName());
				doc.put("httpMethod", httpMethod == null ? "" : httpMethod);
				doc.put("path", joinPath(classPath.value(), methodPath == null ? "" : methodPath.value()));
				// A method-level @Produces or @Consumes replaces the class-level one instead of
				// merging with it. When neither level declares one, the entry gets an empty array.
				Produces produces = m.isAnnotationPresent(Produces.class) ? m.getAnnotation(Produces.class) : c.getAnnotation(Produces.class);
				Consumes consumes = m.isAnnotationPresent(Consumes.class) ? m.getAnnotation(Consumes.class) : c.getAnnotation(Consumes.class);
				doc.put("produces", produces == null ? new JSONArray() : toArray(produces.value()));
				doc.put("consumes", consumes == null ? new JSONArray() : toArray(consumes.value()));
				doc.put("parameters", parametersOf(m));
				docs.add(doc);
			}
		}
		return docs;
	}

	private static String httpMethodOf(Method m) {
		for (Annotation a : m.getAnnotations()) {
			HttpMethod hm = a.annotationType().getAnnotation(HttpMethod.class);
			if (hm != null) {
				return hm.value();
			}
		}
		return null;
	}

	private static String joinPath(String first, String second) {
		// Slashes are added on both sides and then collapsed. For example, "orders/" and "/{id}"
		// give "/orders///{id}", which becomes "/orders/{id}". "orders" and "" give "/orders/",
		// which is trimmed to "/orders". A lone "/" is kept.
		String path = "/" + first + "/" + second;
		path = path.replaceAll("/+", "/");
		return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	private static JSONArray toArray(String[] values) {
		JSONArray array = new JSONArray();
		for (String v : values) {
			array.add(v);
		}
		return array;
	}

	private static JSONArray parametersOf(Method m) throws JSONException {
		JSONArray params = new JSONArray();
		Class<?>[] types = m.getParameterTypes();
		Annotation[][] annotations = m.getParameterAnnotations();
		for (int i = 0; i < types.length; i++) {
			// Index i lines up each parameter's type with its annotations. A parameter with
			// several binding annotations adds several entries. Unannotated parameters and
			// annotations such as @Context or @DefaultValue add none.
			for (Annotation a : annotations[i]) {
				String kind = null, name = null;
				if (a instanceof PathParam) {
					kind = "path";
					name = ((PathParam) a).value();
				} else if (a instanceof QueryParam) {
					kind = "query";
					name = ((QueryParam) a).value();
				} else if (a instanceof FormParam) {
					kind = "form";
					name = ((FormParam) a).value();
				} else if (a instanceof HeaderParam) {
					kind = "header";
					name = ((HeaderParam) a).value();
				} else if (a instanceof CookieParam) {
					kind = "cookie";
					name = ((CookieParam) a).value();
				}
				if (kind != null) {
					JSONObject p = new JSONObject();
					p.put("name", name);
					p.put("in", kind);
					// getSimpleName drops the package and any generic arguments, so a List<String>
					// parameter shows as "List".
					p.put("type", types[i].getSimpleName());
					params.add(p);
				}
			}
		}
		return params;
	}
}
