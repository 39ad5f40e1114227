/*
 * Wink servlet that serves an Application given at construction instead of one named in servlet
 * configuration. Its properties route every request through the handler from
 * RalsalorWinkHandlerFactory and add no root resource. Its RequestProcessor is stored and looked
 * up under a servlet-context key derived from the constructor's attribute name. This lets several
 * instances share one servlet context without overwriting each other's processor.
 */
package com.ralsalor.wink.extensions;

import java.io.IOException;
import java.util.Properties;

import javax.ws.rs.core.Application;

import org.apache.wink.server.internal.RequestProcessor;
import org.apache.wink.server.internal.servlet.RestServlet;

/**
 * Wink REST servlet serving a given JAX-RS application, with its request processor
 * kept under its own servlet context attribute.
 */
public class RalsalorWinkRestServlet extends RestServlet {
	private static final long serialVersionUID = 1L;
	private final Application application;
	private String requestProcessAttribute;
	
	@Override
	protected Properties getProperties() throws IOException {
		Properties props = new Properties();
		// Routes every request through RalsalorWinkHandler.
		props.put("wink.handlersFactoryClass", RalsalorWinkHandlerFactory.class.getName());
		//application will NOT support root resources
		props.put("wink.rootResource", "none");
		return props;
	}
	
	public RalsalorWinkRestServlet(Application application, String requestProcessAttribute) {
		// A null application or a null or empty name is rejected; for example, the name "app1" is
		// kept as RequestProcessor's class name followed by "#app1".
		if (application == null || requestProcessAttribute == null || "".equals(requestProcessAttribute)){
			throw new IllegalArgumentException();
		}
		this.application = application;
		this.requestProcessAttribute = RequestProcessor.class.getName()+"#" + requestProcessAttribute;
	}

	@Override
	protected RequestProcessor getRequestProcessor() {
		if (requestProcessAttribute == null){
			return super.getRequestProcessor();
		}
		// The key puts the class name once more in front of the kept attribute; the store method
		// builds the same key, so the two must stay in step or the processor will not be found.
		return RequestProcessor.getRequestProcessor(getServletContext(), RequestProcessor.class.getName()+requestProcessAttribute);
	}

	@Override
	protected void storeRequestProcessorOnServletContext(RequestProcessor requestProcessor) {
		if (requestProcessAttribute == null){
			super.storeRequestProcessorOnServletContext(requestProcessor);
		}
		requestProcessor.storeRequestProcessorOnServletContext(getServletContext(), RequestProcessor.class.getName()+requestProcessAttribute);
	}

	/**
	 * Package-private route to the protected getApplication for other classes in this package.
	 */
	Application _getApplication() throws ClassNotFoundException, InstantiationException, IllegalAccessException, IOException{
		return getApplication(); 
	}
	
	@Override
	protected Application getApplication() throws ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		// The constructor rejects a null application, so this instance's application is what gets
		// returned.
		if (application != null){
			return application;
		}
		return super.getApplication();
	}
}
