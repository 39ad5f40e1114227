package com.ralsalor.core.auth.impl;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.util.HttpSessionUtil;

import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Maps URI and method to a scope. "unprotected" passes straight through; otherwise the request
 * goes through oauthFilter with the resolved scope, which may be null.
 */
public class OAuthInternalFilterBeanImpl implements OAuthInternalFilterBean {
	
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(OAuthInternalFilterBean.class, RalsalorLogger.MessagesBundles.CORE);

	@Autowired
	private OAuthValidatorFilter oauthFilter;

	//Defines the possible scopes for each endpoint	
	private ArrayList<Endpoint> endpoints = new ArrayList<Endpoint>();
	
	//Defines the endpoints that answer 404 when no scope could be resolved for them
	private ArrayList<Endpoint> restricted = new ArrayList<Endpoint>();
	
	/**
	 * The endpoint represents single REST endpoint scope
	 *
	 */
	public static class Endpoint {
		private String urlPattern;
		private String scope;
		private String httpMethod;
		
		public String getUrlPattern() {
			return urlPattern;
		}
		public void setUrlPattern(String urlPattern) {
			this.urlPattern = urlPattern;
		}
		public String getScope() {
			return scope;
		}
		public void setScope(String scope) {
			this.scope = scope;
		}
		public String getHttpMethod() {
			return httpMethod;
		}
		public void setHttpMethod(String httpMethod) {
			this.httpMethod = httpMethod;
		}
	}
	
	
	
	@Override
	public ArrayList<Endpoint> getEndpoints() {
		return endpoints;
	}

	@Override
	public void setEndpoints(ArrayList<Endpoint> endpoints) {
		// Replaces the whole list. List order is match priority, because the first matching
		// endpoint wins.
		this.endpoints = endpoints;
	}

	@Override
	public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws Exception {
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		HttpServletResponse httpResponse = (HttpServletResponse)response;
    	// Back off while the AuthenticationFilter is waiting for synchronization of this request.
        if(AuthenticationFilter.isWaitingForSynchronization(httpRequest, httpResponse))
        	return;    
	        
		// Locks the session before the scope is resolved and before any later step of the request.
		HttpSessionUtil.setLockOnSession(httpRequest);		
		String method = httpRequest.getMethod();
		String uri = httpRequest.getRequestURI();
        
		
        // Check if the service matching the URI and the HTTP Method is defined in the endpoints
		String scopeStr = resolveMatchingScope(uri, method);
		logger.debug("doFilter()", "The scope for the resource " + uri + " with the HTTP method " + method + " is " + scopeStr );

		// "unprotected" is a reserved scope value: the chain continues with no token validation at
		// all.
		if ("unprotected".equals(scopeStr)) {
			//Continue with filter chain
			chain.doFilter(request, response);	
		} else {
			// A null scope that is not restricted still goes to oauthFilter, with a null scope.
			if (scopeStr == null) { //if scopeStr is null it means we were unable to resolve a scope for this service
				//Unable to find a corresponding scope for the HTTP method and the URI
				//Check whether the action is restricted
				
				if( checkRestricted(uri, method) ) {
					//the action is restricted even for valid token
					httpResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
					// Only the status is set; the chain is not continued and no body is written.
					return;
				}
			}
			logger.debug("doFilter()", "Calling oauthFilter.filterRequest");
			//Wrap the oauth filter call in PrivilegedAction that continues the filter chain
			oauthFilter.filterRequest(httpRequest, httpResponse, scopeStr, new PrivilegedExceptionAction<Void>() { 
				@Override
				public Void run() throws Exception {
					chain.doFilter(request, response);
					return null;
				}
			});
		}
	}

	private boolean checkRestricted(String uri, String httpMethod) {
		
		// Same matching rules as resolveMatchingScope; any match at all makes the request
		// restricted.
		for (Endpoint endPoint : getRestricted()) {
			if (uri.matches(endPoint.getUrlPattern())  && endPoint.getHttpMethod().equals(httpMethod) ) {
				return true;
			}
		}

		return false;
	}

	private String resolveMatchingScope(String uri, String httpMethod) {
		
		// urlPattern is a Java regex that must match the whole URI, context path included:
		// "/api/.*" matches "/api/x" but not "/api". The method compare is case-sensitive, and a
		// null httpMethod throws.
		for (Endpoint endPoint : getEndpoints()) {
			if (uri.matches(endPoint.getUrlPattern())  && endPoint.getHttpMethod().equals(httpMethod) ) {
				return endPoint.getScope();
			}
		}
		
		return null;
	}


	/**
	 * Empty by default, so nothing answers 404 until restricted endpoints are configured.
	 */
	public ArrayList<Endpoint> getRestricted() {
		return restricted;
	}

	public void setRestricted(ArrayList<Endpoint> restricted) {
		this.restricted = restricted;
	}
}
