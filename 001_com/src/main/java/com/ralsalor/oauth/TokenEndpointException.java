/*
 * Carries a complete HTTP error response as an unchecked exception: status, headers, content type
 * and body. Callers chain the setters and finish with build(), which locks the instance so the
 * asserts reject later changes when assertions are enabled.
 */
package com.ralsalor.oauth;

import java.util.HashMap;
import java.util.Map;

/**
 * This is an internal exception used by the Token Endpoint
 */
@SuppressWarnings("serial")
public class TokenEndpointException extends RuntimeException {

	private boolean locked;

	/**
	 * A repeated header name replaces the earlier value.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Stays 0 if status() is never called.
	 */
	private int status;
	private String type;
	private Object payload;

	public TokenEndpointException(){
		locked = false;
	}

	public TokenEndpointException header(String name, String val){
		assert !locked;
		headers.put(name, val);
		return this;
	}

	public TokenEndpointException status(int status){
		assert !locked;
		this.status = status;
		return this;
	}

	public TokenEndpointException type(String type){
		assert !locked;
		this.type = type;
		return this;
	}

	public TokenEndpointException entity(Object payload){
		assert !locked;
		this.payload = payload;
		return this;
	}

	public TokenEndpointException build(){
		locked = true;
		return this;
	}

	public int getStatus() {
		return status;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public String getHeader(String name){
		return headers.get(name);
	}

	public String getType(){
		return type;
	}

	public Object getEntity() {
		return payload;
	}

}
