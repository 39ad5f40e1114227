/*
 * Decides per request whether the gzip response wrapper should compress. shouldCompress checks
 * three things in order: a server configuration property that turns compression off, then an
 * explicit wl-should-compress header, and finally the Accept-Encoding header combined with a
 * request attribute. The first check that applies returns the answer.
 */
package com.ralsalor.adapters.rest;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.util.GZipResponseWrapper;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import javax.servlet.http.HttpServletRequest;

public class WLShouldCompressPredicat implements
		GZipResponseWrapper.ShouldCompressResponsePredicat {

	private static final String GZIP = "gzip";

	private static final String ACCEPT_ENCODING = "Accept-Encoding";
	
	private static final String WL_REST_ADAPTERS_DISABLE_COMPRESSION = "wl.rest.adapters.disable.compression";

	static final RalsalorServerLogger logger = new RalsalorServerLogger(WLShouldCompressPredicat.class,
			RalsalorLogger.MessagesBundles.CORE);

	/**
	 * Inner calls can disable response compression by using this request
	 * attribute. If the attribute is present in the request with Boolean.TRUE
	 * value no compression will take place.
	 */
	public static final String WL_DISABLE_COMPRESSION = "wl-disable-compression";
	/**
	 * Request header whose value, when present, decides compression ahead of the attribute and
	 * Accept-Encoding.
	 */
	public static final String WL_SHOULD_COMPRESS_HEADER = "wl-should-compress";

	private static final String USER_AGENT_HEADER = "User-Agent";
	private HttpServletRequest req;

	public WLShouldCompressPredicat(HttpServletRequest req) {
		this.req = req;
	}

	@Override
	public boolean shouldCompress() {
		
		// True if compression is disabled globally using mfp server configuration
		if(RalsalorConfiguration.getInstance() != null){
			// This global switch is read only when a configuration instance exists; with none, the
			// check is skipped.
			boolean disableComp = RalsalorConfiguration.getInstance().getBooleanProperty(WL_REST_ADAPTERS_DISABLE_COMPRESSION);
			
			if(disableComp) {
				logger.debug("shouldCompress", "Request: " + req.getRequestURL() + " " + 
				                                WL_REST_ADAPTERS_DISABLE_COMPRESSION + "=true, compression is disabled");
				
				return false;
			}
		}
		
		// An explicit header, when present, decides whether to compress
		String shouldCompressHeaderVal = req.getHeader(WL_SHOULD_COMPRESS_HEADER);
		if (shouldCompressHeaderVal != null){
			// Boolean.valueOf ignores case and treats anything but "true" as false, so "TRUE"
			// compresses and "yes" does not.
			return Boolean.valueOf(shouldCompressHeaderVal);
		}
		Boolean disableCompressionAttr = (Boolean) req.getAttribute(WL_DISABLE_COMPRESSION);
		logger.debug("shouldCompress", "Request: " + req.getRequestURL() + " " + "disableCompressionAttr" + "=" + disableCompressionAttr);
		if (disableCompressionAttr == null)
			disableCompressionAttr = false;
		String acceptEncoding = req.getHeader(ACCEPT_ENCODING);
		// This is a plain substring test, so "deflate, gzip;q=0" still counts as accepting gzip,
		// since q-values are not parsed.
		boolean acceptGZipEncoding = acceptEncoding != null
				&& acceptEncoding.contains(GZIP);
		logger.debug("shouldCompress", "Request: " + req.getRequestURL() + " " + "acceptGZipEncoding" + "=" + acceptGZipEncoding);
		return acceptGZipEncoding && !disableCompressionAttr;
	}

}
