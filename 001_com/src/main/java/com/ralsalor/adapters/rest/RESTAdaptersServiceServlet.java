package com.ralsalor.adapters.rest;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.util.GZipResponseWrapper;
import com.ralsalor.integration.model.Adapter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet handles the request by passing it to the adapter's JAX-RS sandbox.
 * Before doing that it takes the adapter name out of the request path and gives
 * the rest to the sandbox.
 */
public class RESTAdaptersServiceServlet extends RESTAdaptersServlet {

	static final RalsalorServerLogger logger = new RalsalorServerLogger(RESTAdaptersServiceServlet.class,
			RalsalorLogger.MessagesBundles.CORE);
	
	private static final long serialVersionUID = 1L;

    @Override
	protected void doService(HttpServletRequest req, HttpServletResponse resp, Adapter adapterInstance) throws ServletException, IOException {
		HttpServletRequest translatedRequest = removeAdapterNameFromPath(req, adapterInstance.getName());
		// The predicate reads only request headers and attributes, which the path-rewriting
		// wrapper passes through unchanged.
		GZipResponseWrapper gzResp = new GZipResponseWrapper(resp, new WLShouldCompressPredicat(translatedRequest));
		try {
			adapterInstance.getJAXRSSandbox().handleRequest(translatedRequest, gzResp);
		}
		finally{
			// Closed in finally so the wrapper's output is finished even when the sandbox throws.
			gzResp.close();
		}
	}

	/**
	 * Example: servlet path "/api" with path info "/myAdapter/items" becomes servlet path
	 * "/api/myAdapter" with path info "/items".
	 */
	private HttpServletRequest removeAdapterNameFromPath(HttpServletRequest req, final String adapter) {
		return new HttpServletRequestWrapper(req){
			@Override
			public String getServletPath() {
				return super.getServletPath() + "/" + adapter;
			}

			@Override
			public String getPathInfo() {
				String path = super.getPathInfo();
				// Assumes path info starts with "/" plus the adapter name, as extractAdapterName
				// took it. Path info of exactly "/myAdapter" yields "".
				return path.substring(("/" + adapter).length());
			}
		};
	}
}
