/*
 * Accepts analytics posts: the whole request body is read and handed to the analytics service
 * singleton, with the call chosen by the Content-Encoding header. Every POST and GET answers 200
 * with no body.
 */
package com.ralsalor.gadgets.serving.handler;

import com.ralsalor.analytics.AnalyticsHttpServiceImpl;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class AnalyticsHandler extends APIMethodHandler {

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp, GadgetAPIRequestCoder.GadgetRequestInfo gadgetRequestInfo)
			throws ServletException, IOException {
		
		AnalyticsHttpServiceImpl httpservice = AnalyticsHttpServiceImpl.getInstance();
		
		// When no service instance exists, the body is never read and the request still gets 200.
		if( httpservice != null) {
			byte[] bytes = IOUtils.toByteArray(req.getInputStream());
			
			doPostForReal(req, httpservice, bytes);
		}
		resp.setStatus(HttpServletResponse.SC_OK);
	}
	
	/**
	 * Forwards the request body to the analytics service; gzip-encoded bodies
	 * use the single-argument overload.
	 */
	public void doPostForReal(HttpServletRequest req,
			AnalyticsHttpServiceImpl httpservice, byte[] bytes)
			throws ServletException, IOException {
		String contentEncoding = req.getHeader("Content-Encoding");
        // The match ignores case, so "GZIP" also counts; a missing header or any other encoding
        // takes the two-argument call.
        if (contentEncoding!=null && contentEncoding.equalsIgnoreCase("gzip")) {
        	httpservice.sendAnalyticsData(bytes);
        } else {
        	httpservice.sendAnalyticsData(null, bytes);
        }
	}
	
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp, GadgetAPIRequestCoder.GadgetRequestInfo gadgetRequestInfo)
			throws ServletException, IOException {
		
		// GET only reports success.
		resp.setStatus(HttpServletResponse.SC_OK);
	}
		
}
