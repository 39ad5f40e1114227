/*
 * Routes requests under the dev servlet mapping to one of five DevRequestHandler objects, chosen
 * by the part of the request URI after the context and servlet paths. init builds the handler map
 * once. service matches that path against the map keys by prefix and calls the chosen handler's
 * handle method. When no key matches, it throws a ServletException that carries the extracted
 * path.
 */
package com.ralsalor.server.dev;

import com.ralsalor.server.util.ProjectLocal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Extends <code>HttpServlet</code> act as the root servlet for dev request (the one mapped for the /dev/* path)<br>
 * Dispatches the dev requests to the appropriate handlers (like preview, XSLT, etc.) that implement the <code>DevRequestHandler</code>
 */
public class DevRootServlet extends HttpServlet {

	/**
	 * Resource name handed to PreviewHandler, which looks it up in the bundles on each preview
	 * request.
	 */
	private static final String PREVIEW_HTML_FILE = "com/ralsalor/server/dev/preview/preview.html";

	private static final long serialVersionUID = -8600127268931034469L;
	
	private static final String ID_INVOKE = "/invoke";
	private static final String ID_APPDATA = "/appdata";
	private static final String ID_XSLT = "/xslt";
	private static final String ID_PREVIEW = "/preview";
	private static final String ID_USSD = "/ussd";
	
	private Map<String, DevRequestHandler> handlers;
	private static final ArrayList<String> handleIds = new ArrayList<String>();
	
	static {
		handleIds.add(ID_INVOKE);
		handleIds.add(ID_APPDATA);
		handleIds.add(ID_XSLT);
		handleIds.add(ID_PREVIEW);
		handleIds.add(ID_USSD);
	}
	
	@Override
	public void init(ServletConfig servletConfig) throws ServletException {

		ServletContext context = servletConfig.getServletContext();

		// ProjectLocal.unset runs below only when this returns true, so the handler constructors,
		// which fetch beans through RssBrokerUtils, run after servletInit and before any unset.
		boolean projectLocalIsSetByMe = ProjectLocal.servletInit(context);

		handlers = new HashMap<String, DevRequestHandler>();
		
		PreviewHandler previewHandler = new PreviewHandler();
		previewHandler.setResponceFile(PREVIEW_HTML_FILE);
		
		handlers.put(ID_PREVIEW, previewHandler);
		handlers.put(ID_XSLT, new XSLTHandler());
		handlers.put(ID_APPDATA, new ShellWebResourcesHandler());
		handlers.put(ID_INVOKE, new InvokeProcedureHandler());
		handlers.put(ID_USSD, new USSDHandler());
		
		if (projectLocalIsSetByMe) {
			ProjectLocal.unset();
		}
	}

	public static boolean isDevRequest(String path) {
		return path != null && path.equals("/dev");
	}

	
	/**
	 * Every slash is removed from both sides before comparing, so "/invoke" and "/invoke/" match
	 * while "/invoke/x" does not; pathInfo must be non-null.
	 */
	public static boolean isAdapterInvocationRequest(String pathInfo) {
		return pathInfo.replaceAll("/", "").equals(ID_INVOKE.replaceAll("/", "")); 
	}
	/**
	 * General implementation of service is to override resource specific service method (like doPost, doGet)
	 */
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		String handlerId = getHandlerIdByRequestURL(req);
		DevRequestHandler handler = null;
		//Brute force prefix search in the registered handlers
		for(String key : handlers.keySet()) {
			if(handlerId.startsWith(key)) {
				handler = handlers.get(key);
				break;
			}			
		}
		
		if (handler != null) {	

			handler.handle(req, resp);
		}
		else {
			throw new ServletException("Couldn't find dev request handler for request: '" + handlerId + "'");
		}
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		doGet(req, resp);
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		String handlerId = getHandlerIdByRequestURL(req);
		// This lookup needs an exact key, so an id with a trailing segment such as "/xslt/x" finds
		// no handler here.
		DevRequestHandler handler = handlers.get(handlerId);
		
		if (handler != null) {	

			handler.handle(req, resp);
		}
		else {

			throw new ServletException("Couldn't find dev request handler for request: '" + handlerId + "'");
		}
	}	

	//Extract the request ID from request URL
	private String getHandlerIdByRequestURL(HttpServletRequest req) {

		String handlerId = null;
		
		if (req != null) {
			
			String requestURI = req.getRequestURI();
			String contextPath = req.getContextPath();
			String servletPath = req.getServletPath();
			
			// The context and servlet paths are stripped by length, which relies on the URI
			// starting with both; for URI "/app/dev/preview/x", context "/app" and servlet "/dev",
			// the id is "/preview/x".
			handlerId = requestURI.substring(servletPath.length() + contextPath.length());
		}
		
		return handlerId;
	}
}
