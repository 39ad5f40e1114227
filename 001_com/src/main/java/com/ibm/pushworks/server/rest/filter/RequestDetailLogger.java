package com.ibm.pushworks.server.rest.filter;

import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Logs the URL, method, client address and port, content type and length, and every header of each
 * request at debug level, with the Authorization, Proxy-Authorization and Cookie values masked.
 */
public class RequestDetailLogger implements Filter {
	private static final PushWorksLogger logger = new PushWorksLogger(RequestDetailLogger.class,BaseLogger.MessagesBundles.CORE);
	/**
	 * Set once in init(): enabling debug logging later does not start request logging until the
	 * filter is initialised again.
	 */
	boolean enableFilter = false;
	//Logs the details and headers of each request when debug logging is enabled
	/* (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	@Override
	public void destroy() {
		this.enableFilter = false;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
		final String SOURCEMETHOD = "doFilter()";
		logger.entering(SOURCEMETHOD);
		if(this.enableFilter){
			HttpServletRequest request = ((HttpServletRequest)servletRequest);
			StringBuilder reqDetails = new StringBuilder();
			if(request !=null){
				reqDetails.append("\n--------------------------\n");
				reqDetails.append("\nRequest URL \t:").append(request.getRequestURL()).append("\n");
				reqDetails.append("Request Method \t:").append(request.getMethod());
				reqDetails.append("\nRemote address \t:").append(request.getRemoteAddr()).append("\n");
				reqDetails.append("Request.remoteIPPort \t:").append(request.getRemotePort()).append("\n");
				reqDetails.append("Request.content-type \t:").append(request.getContentType()).append("\n");
				reqDetails.append("Request.content-length \t:").append(request.getContentLength()).append("\n");
				Enumeration<String> attrs = request.getHeaderNames();			
				String attrName = null;
				reqDetails.append("Header map").append("\n");
				while(attrs.hasMoreElements()){
					attrName = attrs.nextElement();
					// Credentials are not written to the log
					String headerValue = ("authorization".equalsIgnoreCase(attrName) || "proxy-authorization".equalsIgnoreCase(attrName) || "cookie".equalsIgnoreCase(attrName)) ? "****" : request.getHeader(attrName);
					reqDetails.append(attrName).append("\t : ").append( headerValue ).append("\n");
				}
				reqDetails.append("--------------------------\n");
				logger.debug(SOURCEMETHOD, reqDetails.toString() );
			}
			// Both branches pass the request on; the flag only decides whether its details are
			// logged first.
			chain.doFilter(servletRequest,servletResponse);
		}else{
			chain.doFilter(servletRequest,servletResponse);
		}
		logger.exiting(SOURCEMETHOD);
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	@Override
	public void init(FilterConfig fConfig) throws ServletException {
		// Checked only at filter start-up, so no per-request cost is paid for the level check.
		if(logger.isDebugEnabled()){
			this.enableFilter = true;
		}
	}

}
