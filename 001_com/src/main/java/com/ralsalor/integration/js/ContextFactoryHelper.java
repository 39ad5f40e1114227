package com.ralsalor.integration.js;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

public class ContextFactoryHelper {

	/**
	 * Installs a RalsalorContextFactory as Rhino's global factory on the first call; later calls
	 * return the one already installed. The lock on ContextFactory.class keeps the check and the
	 * install together, since Rhino's initGlobal refuses a second global.
	 */
	public static ContextFactory initGlobalContextFactory() {
		RalsalorContextFactory global;
		synchronized (ContextFactory.class) {
			if (!ContextFactory.hasExplicitGlobal()) {
				global = new RalsalorContextFactory();
				// use the same classloader of all app context factories: global application classloader for this webapp
				global.setApplicationClassLoader();
				ContextFactory.initGlobal(global);
			} else {
				// Assumes any explicit global was installed here, so it must be a
				// RalsalorContextFactory.
				global = (RalsalorContextFactory) ContextFactory.getGlobal();
			}
		}
		return global;
	}

	private static class RalsalorContextFactory extends ContextFactory {
	    @Override
	    protected boolean hasFeature(Context cx, int featureIndex) {
	        // These features are fixed for every context this factory makes; any other feature
	        // falls back to Rhino's default.
	        switch (featureIndex) {
	        case Context.FEATURE_NON_ECMA_GET_YEAR:  
	            return true;
	        case Context.FEATURE_MEMBER_EXPR_AS_FUNCTION_NAME:
	            return true;
	        case Context.FEATURE_RESERVED_KEYWORD_AS_IDENTIFIER:
	            return false;
	        case Context.FEATURE_PARENT_PROTO_PROPERTIES:
	            return false;
	        case Context.FEATURE_E4X:
	            return true;
	        case Context.FEATURE_ENHANCED_JAVA_ACCESS:
	        	return true;
	        }
	        return super.hasFeature(cx, featureIndex);
	    }
	    
	    @Override
	    protected Context makeContext() {
	    	Context res = super.makeContext();
	    	// Java strings, numbers and booleans returned to scripts are seen as JavaScript
	    	// primitives, not wrapped Java objects.
	    	res.getWrapFactory().setJavaPrimitiveWrap(false);
	    	return res;
	    }
	    
	    public void setApplicationClassLoader() {
			ClassLoader classLoader = getApplicationClassLoader();

			// Only the first call creates the loader; later calls keep the one already set.
			if (classLoader == null) { // first application load
				classLoader = new ProjectLocalClassLoader();
				initApplicationClassLoader(classLoader);
			}

		}
	    
	}
}
