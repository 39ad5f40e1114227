package com.ibm.pushworks.server.rest;

import com.ibm.pushworks.server.rest.resources.PushResourceRouter;
import com.ibm.pushworks.server.rest.response.PushWorksServerExceptionWriter;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

/**
 * The JAX-RS application of the push REST API: its resource router and its error mapper.
 */
public class PushWorksApplication extends Application {

	@Override
	public Set<Class<?>> getClasses() {
		Set<Class<?>> classes = new HashSet<Class<?>>();
		classes.add(PushResourceRouter.class);
		classes.add(PushWorksServerExceptionWriter.class);
		return classes;
	}
}
