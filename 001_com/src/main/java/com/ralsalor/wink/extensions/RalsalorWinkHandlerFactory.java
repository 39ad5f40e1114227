package com.ralsalor.wink.extensions;

import java.util.Arrays;
import java.util.List;

import org.apache.wink.server.handlers.HandlersFactory;
import org.apache.wink.server.handlers.RequestHandler;

/**
 *  wink's RequestHandler's factory that Ralsalor wraps all JAX-RS calls itself and the activities inside the call 
 */
public class RalsalorWinkHandlerFactory extends HandlersFactory {

	@Override
	public List<? extends RequestHandler> getRequestHandlers() {
		// The list is fixed-size and holds a single handler, so every request passes through
		// RalsalorWinkHandler.
		return Arrays.asList(new RalsalorWinkHandler());
	}
}
