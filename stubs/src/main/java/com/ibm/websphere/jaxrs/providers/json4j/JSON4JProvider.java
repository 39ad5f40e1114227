/*
 * Stand-in for the application server's JAX-RS provider of JSON4J types (the package that
 * WinkFrameworkSharedClassloaderBean shares with the adapters): writes a JSONObject or JSONArray
 * entity as its JSON text, in UTF-8.
 */
package com.ibm.websphere.jaxrs.providers.json4j;

import com.ibm.json.java.JSONArtifact;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

@Provider
@Produces({ MediaType.APPLICATION_JSON, MediaType.WILDCARD })
public class JSON4JProvider implements MessageBodyWriter<JSONArtifact> {

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return JSONArtifact.class.isAssignableFrom(type);
	}

	@Override
	public long getSize(JSONArtifact json, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return -1;
	}

	@Override
	public void writeTo(JSONArtifact json, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream out) throws IOException {
		out.write(json.serialize().getBytes(StandardCharsets.UTF_8));
	}
}
