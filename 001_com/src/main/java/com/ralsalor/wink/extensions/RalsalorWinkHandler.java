package com.ralsalor.wink.extensions;

import com.ralsalor.adapters.rest.IWinkRequestInterceptor;

import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.wink.server.handlers.HandlersChain;
import org.apache.wink.server.handlers.MessageContext;
import org.apache.wink.server.handlers.RequestHandler;
import org.apache.wink.server.internal.handlers.SearchResult;

/**
 * Wink request handler that hands every JAX-RS call to the interceptor stored under the servlet
 * context attribute "winkReqHandler".
 */
public class RalsalorWinkHandler implements RequestHandler{

	@Override
	public void init(Properties arg0) {
	}

	@Override
	public void handleRequest(final MessageContext ctx, final HandlersChain chain)
			throws Throwable {
		ServletConfig servletConf = ctx.getAttribute(ServletConfig.class);
		IWinkRequestInterceptor handler = (IWinkRequestInterceptor) servletConf.getServletContext().getAttribute("winkReqHandler");
		
		SearchResult searchResult = ctx.getAttribute(SearchResult.class);
		// The resolved Java method and resource instance are taken from the Wink search result so
		// that the interceptor can inspect them before the call proceeds.
		final Method javaMethod = searchResult.getMethod().getMetadata().getReflectionMethod();
		final Object resourceInstance = searchResult.getResource().getInstance(ctx);
		
		// Where an interceptor is present, the rest of the chain runs only inside its callback, so the
		// interceptor decides whether and how the call proceeds.
		if (handler != null){
			HttpServletResponse response = ctx.getAttribute(HttpServletResponse.class);
			handler.handleRequest(ctx.getAttribute(HttpServletRequest.class), response, javaMethod, resourceInstance, new PrivilegedExceptionAction<Void>() {

				@Override
				public Void run() throws Exception {
					try{
						chain.doChain(ctx);	
					}catch(Throwable e){
						// rethrow as Exception or Error, wrapping any other Throwable
						if (e instanceof Exception){
							throw (Exception)e;
						} else if (e instanceof Error){
							throw (Error)e;
						} else {
							throw new Exception(e);
						}
					}
					return null;
				}
			});
			// Where the call was refused (a token refused before or during the call), Wink keeps the
			// error status set on the response rather than answering 204 for the missing result.
			if (ctx.getResponseEntity() == null && response.getStatus() >= 400) {
				ctx.setResponseEntity(Response.status(response.getStatus()).build());
			}
		} else {
			chain.doChain(ctx);
		}
	}
}
