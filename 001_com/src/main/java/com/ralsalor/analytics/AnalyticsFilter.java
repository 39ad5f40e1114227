package com.ralsalor.analytics;

import com.ibm.mobile.analytics.sdk.AnalyticNetworkContext;
import com.ibm.mobile.analytics.sdk.AnalyticsSDK;
import com.ralsalor.core.util.RssBrokerUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.beans.factory.BeanFactory;

/**
 * AnalyticsFilter handles any incoming http request in the worklightserver context.
 * 
 * <li>AnalyticsFilter is responsible for setting up an analytics-sdk for the current request
 * <li>AnalyticsFilter ensures all the individual components of the filter chain are completely processed
 * <li>AnalyticsFilter records an inbound and outbound network request event
 * 
 * 
 */
public class AnalyticsFilter implements Filter{

	/**
	 * extended to allow us to inject a new value into the request headers
	 * 
	 * This filter manages the 'x-wl-analytics-tracking-id' request header
	 *
	 */
	private static class FilteredRequest extends HttpServletRequestWrapper {

		/**
		 * Header read and injected by this wrapper; the filter reads the same name from the
		 * incoming request.
		 */
		private static final String HEADER_NAME = "x-wl-analytics-tracking-id";
		/**
		 * Stays null for the one-argument constructor, so every header call then falls through to
		 * the wrapped request.
		 */
		private String trackingid = null;

		public FilteredRequest(ServletRequest request) {
			super((HttpServletRequest)request);
		}

		/**
		 * Rejects a null id because a null value would switch the header override off.
		 */
		public FilteredRequest(ServletRequest requestToFilter, String trackingid) {
			super((HttpServletRequest)requestToFilter);
			if (trackingid == null) throw new IllegalArgumentException("trackingid cannot be null");
			this.trackingid = trackingid;
		}

		/**
		 * Returns the injected id only for this exact header name; every other name is read from
		 * the wrapped request.
		 */
		public String getHeader(String name) {
			if (trackingid!=null && HEADER_NAME.equals(name)) return trackingid;
			return super.getHeader(name);
		};

		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		public Enumeration<String> getHeaders(String name) {
			// Answers with a single-element enumeration holding only the injected id, hiding any
			// values on the wrapped request.
			if (trackingid!=null && HEADER_NAME.equals(name)) {
				 Hashtable map = new Hashtable();
				 map.put(HEADER_NAME, trackingid);
				 return map.elements();
			}
			return super.getHeaders(name);
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		public Enumeration<String> getHeaderNames() {
			// Lists the wrapped request's header names and then appends HEADER_NAME unless it is
			// already listed, so code that walks the names reaches the injected header once.
			Enumeration<String> eventualList = super.getHeaderNames();

			ArrayList<String> headerNamesToReturn =  java.util.Collections.list(eventualList);
			boolean listed = false;
			for (String n : headerNamesToReturn) if (HEADER_NAME.equalsIgnoreCase(n)) listed = true;
			if (!listed) headerNamesToReturn.add(HEADER_NAME);

			Vector result = new Vector();
			result.addAll(headerNamesToReturn);

			return result.elements();
		}




	}

	/**
	 * Only clears this thread's analytics parameters. doFilter also calls it after every request,
	 * not just at shutdown.
	 */
	@Override
	public void destroy() {
		AnalyticsThreadParameters.destroyCurrentInstance();
	}

	
	/**
	 * for each request event we perform the following:
	 * 
	 * <ol>
	 * <li> we check if a tracking-id exists in the request header, if not we generate a new UUID
	 * <li> the tracking id is then stored in the <code>AnalyticsThreadParameters</code> so that it can be available to all Auth-Handlers
	 * <li> an inbound network request event is recorded
	 * <li> request-chain processing is completed
	 * <li> an outbound network response event is recorded
	 * <ol>
	 * 
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = null;
		try{
			
			req = (HttpServletRequest)request;
				
			// prepare a thread-local object with new configuration
			AnalyticsThreadParameters params = new AnalyticsThreadParameters();
	
			// process tracking-id in the header
			String trackingid = req.getHeader("x-wl-analytics-tracking-id");
			// A blank or whitespace-only header is treated the same as a missing one and replaced
			// by a generated id.
			if (trackingid==null || trackingid.trim().equals("")){
				// tracking-id in the header was not supplied, generate a new one and add it to the headers
				trackingid = AnalyticsSDK.generateUUID().toString();
				// Both the chain and the SDK call below receive the wrapper, so downstream code
				// sees the generated id as if the client had sent it.
				request = new FilteredRequest(req, trackingid);
				req = (HttpServletRequest)request;
			}
			// Set before the parameters are registered, so no code on this thread can observe the
			// parameters without an id.
			params.setTrackingId(trackingid);
			
			// register the parameters object
			AnalyticsThreadParameters.setCurrentInstance(params);
	
			
			// record inbound request to venture into the chain
			BeanFactory bf = RssBrokerUtils.getBeanFactoryOrNull();
			AnalyticsSDKProvider asp = null;
			AnalyticNetworkContext context = null;
			// Without a bean factory, no inbound or outbound event is recorded, but the request is
			// still passed down the chain.
			if (bf!=null){
				asp = (AnalyticsSDKProvider) bf.getBean(AnalyticsSDKProvider.BEAN_ID);
				context = asp.getAnalyticsSDK().recordInboundNetworkRequest(req);
			}
			
			// forward the request to the top of the request-processing chain
			chain.doFilter(request, response);
	
			// record ending event, returning from the chain
			if (bf!=null){
				// Runs only if the chain returns normally. If the chain throws, no outbound event
				// is recorded, but the finally block still clears the thread-local.
				asp.getAnalyticsSDK().recordAndReportOutboundNetworkResponseEvent(context);
			}
	
		} finally {
			// clean up thread-local object
			destroy();
		}		
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// no need
	}

}
