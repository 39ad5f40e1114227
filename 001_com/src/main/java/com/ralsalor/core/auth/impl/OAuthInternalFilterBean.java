/*
 * Declares the filter bean, named by BEAN_ID, that holds endpoint rules and filters a request
 * through a chain, using the implementation's nested Endpoint type.
 */
package com.ralsalor.core.auth.impl;

import java.util.ArrayList;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public interface OAuthInternalFilterBean {
	
	public static final String BEAN_ID = "OAuthInternalFilter";

	public ArrayList<OAuthInternalFilterBeanImpl.Endpoint> getEndpoints();
	public void setEndpoints(ArrayList<OAuthInternalFilterBeanImpl.Endpoint> endpoints);
	/**
	 * Declared to throw Exception, so callers must handle any failure from the chain.
	 */
	public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws Exception;
}
