/*
 * MFPJAXRSApplication subclass whose init hook is overridden to do nothing.
 */
package com.ralsalor.adapters.rest;

import com.ralsalor.wink.extensions.MFPJAXRSApplication;

public class JSAdapterWinkApplication extends MFPJAXRSApplication {

	@Override
	protected void init() throws Exception {
		
	}


}
