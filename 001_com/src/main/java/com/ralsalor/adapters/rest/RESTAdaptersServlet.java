/*
 * Resolves the adapter named by the first segment of the request's path info and hands the request
 * to a subclass. service fetches the AdapterManager bean on first use and extracts the name. When
 * no adapter matches, it answers 404 and logs an error; otherwise it calls putOnRequest on the
 * adapter and then the abstract doService.
 */
package com.ralsalor.adapters.rest;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.integration.model.Adapter;
import com.ralsalor.integration.services.api.AdapterManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class RESTAdaptersServlet extends HttpServlet {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(RESTAdaptersServlet.class,
			RalsalorLogger.MessagesBundles.CORE);

	private static final long serialVersionUID = 1L;

	public static final String ADAPTER = "ADAPTER";
	
	protected AdapterManager adapterManager = null;

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		initIfNeed();
		String adapter = extractAdapterName(req);
		Adapter adapterInstance = adapterManager.getAdapter(adapter);
		if(adapterInstance == null){
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, logger.getFormatter().format(Messages.logger.adapterNotFound, adapter));
			logger.error("service", Messages.logger.adapterNotFound, adapter);
			return;
		}
		// putOnRequest runs before doService, so anything it records on the request is already
		// visible when the subclass handles it.
		adapterInstance.putOnRequest(req);
		doService(req, resp, adapterInstance);
	}

	protected abstract void doService(HttpServletRequest req, HttpServletResponse resp, Adapter adapterInstance) throws ServletException, IOException;
	
	/**
	 * The bean factory is queried only while the field is still null; later requests reuse the
	 * stored manager.
	 */
	private void initIfNeed() {
		if (adapterManager == null) {
			adapterManager = (AdapterManager) RssBrokerUtils.getBeanFactory().getBean("adapterManager");
		}	
	}

	/**
	 * Returns the first path-info segment: "/foo/bar" gives "foo" and "/foo" gives "foo". Null
	 * path info, or path info without any slash, gives null.
	 */
	private String extractAdapterName(HttpServletRequest req) {
		String pathInfo = req.getPathInfo();
		if(pathInfo == null){
			return pathInfo;
		}
		if(pathInfo.indexOf('/') == -1){
			return null;
		}
		//removing path separator
		pathInfo = pathInfo.substring(1);
		
		if(pathInfo.indexOf('/') == -1){
			return pathInfo;
		}
		
		return pathInfo.substring(0, pathInfo.indexOf('/'));
	}

}
