/*
 * Registers the authorization server's JAX-RS resources. Five endpoint classes are always listed.
 * Two further ones, for test tokens and preview registration, are added only if a class with that
 * fully qualified name can be loaded at runtime, so whether that class is on the classpath turns
 * them on or off. A missing optional endpoint is logged only at debug level.
 */
package com.ralsalor.authorization.endpoint;

import com.ralsalor.authorization.endpoint.authorization.AuthorizationEndpoint;
import com.ralsalor.authorization.endpoint.publickey.PublicKeyEndpoint;
import com.ralsalor.authorization.endpoint.registration.AppInstanceRegistrationEndpoint;
import com.ralsalor.authorization.endpoint.token.TokenEndpoint;
import com.ralsalor.authorization.endpoint.validation.TokenValidationEndpoint;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public class AuthorizationServerRestApplication extends Application {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(AuthorizationServerRestApplication.class, RalsalorLogger.MessagesBundles.CORE);

	/**
	 * Adds all endpoints classes to the returned list of classes.
	 * Enables the test token and preview registration endpoints if they exist.
	 */
	@Override
	public Set<Class<?>> getClasses() {
		// A new set is built on each call.
		Set<Class<?>> classes = new HashSet<Class<?>>();
		classes.add(AppInstanceRegistrationEndpoint.class);
		classes.add(AuthorizationEndpoint.class);
		classes.add(TokenEndpoint.class);
		classes.add(PublicKeyEndpoint.class);
		classes.add(TokenValidationEndpoint.class);
		
		// Null means the class could not be loaded, and the endpoint is left out.
		Class<?> testTokenEndpoint = getTestTokenEndpointClass();
		if (testTokenEndpoint != null) {
			classes.add(testTokenEndpoint);
		}
		else {
			logger.debug("getClasses", "test token endpoint is disabled.");
		}

		Class<?> previewRegistrationEndpoint = getPreviewRegistrationClass();
		if (previewRegistrationEndpoint != null) {
			classes.add(previewRegistrationEndpoint);
		}
		else {
			logger.debug("getClasses", "preview endpoint is disabled.");
		}

		return classes;
	}

	
	/**
	 * Get the preview registration endpoint class if it can be loaded, otherwise null
	 */
	private Class<?> getPreviewRegistrationClass() {
	    Class<?> endpointClass = null;
	    try {
	    	// Class.forName also initializes the class. Because Throwable is caught, a missing
	    	// class, a linkage error or a failing static initializer all disable the endpoint in
	    	// the same silent way.
	    	endpointClass = Class.forName("com.ralsalor.authorization.endpoint.registration.PreviewRegistrationEndpoint");
	    }
		catch (Throwable t) {
			logger.debug(t, "getPreviewRegistrationClass", t.getMessage());
		}
	    return endpointClass;
	}


	/**
	 * Get the test token endpoint class if it can be loaded, otherwise null
	 */
	private Class<?> getTestTokenEndpointClass() {
	    Class<?> testTokenEndpoint = null;
	    try {
	    	// Same lookup rule as the preview endpoint: any Throwable while loading means null and
	    	// the endpoint is left out.
	    	testTokenEndpoint = Class.forName("com.ralsalor.authorization.endpoint.testtoken.TestTokenEndpoint");
	    }
		catch (Throwable t) {
			logger.debug(t, "getTestTokenEndpointClass", t.getMessage());
		}
	    return testTokenEndpoint;
	}
}
