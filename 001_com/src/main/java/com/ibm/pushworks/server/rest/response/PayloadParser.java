/*
 * Maps a request body string onto a PushResource subtype with the ObjectMapper the caller
 * supplies, so any mix-ins or settings on that mapper shape the result. Parse and mapping errors
 * reach the caller unchanged. createObjectMapper only yields a new, unconfigured mapper.
 */
package com.ibm.pushworks.server.rest.response;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.pushworks.server.entities.PushResource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class PayloadParser<T extends PushResource> {

	
	public T parse(String payload, ObjectMapper mapper, Class<T> mappingClass) throws JsonParseException,
	JsonMappingException, IOException {
		T mappedObject = null;
		// getBytes encodes the payload as UTF-8, and a null payload throws NullPointerException.
		mappedObject = mapper.readValue(payload.getBytes(StandardCharsets.UTF_8), mappingClass);
		return mappedObject;
	}

	protected ObjectMapper createObjectMapper() {
		return new ObjectMapper();
	}

}
