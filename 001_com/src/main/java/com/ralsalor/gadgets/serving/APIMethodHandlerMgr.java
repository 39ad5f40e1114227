/*
 * Maps API method names to their handlers and finds the handler for a request. init fills the map
 * with a new handler for each name and then initializes each handler with the servlet
 * configuration, turning an IOException into a ServletException. getHandler reads the manager from
 * a servlet context attribute and looks the name up in its map. The manager has to be stored under
 * CONTEXT_ATTRIBUTE, and initialized, before getHandler can find any handler.
 */
package com.ralsalor.gadgets.serving;

import com.ralsalor.gadgets.GadgetRuntimeException;
import com.ralsalor.gadgets.serving.handler.APIMethodHandler;
import com.ralsalor.gadgets.serving.handler.ActivityLogHandler;
import com.ralsalor.gadgets.serving.handler.AnalyticsHandler;
import com.ralsalor.gadgets.serving.handler.AuthenticateHandler;
import com.ralsalor.gadgets.serving.handler.AuthenticationHandler;
import com.ralsalor.gadgets.serving.handler.BackendQueryHandler;
import com.ralsalor.gadgets.serving.handler.CompositeRequestHandler;
import com.ralsalor.gadgets.serving.handler.DeleteUserPrefHandler;
import com.ralsalor.gadgets.serving.handler.FriendlyNameHandler;
import com.ralsalor.gadgets.serving.handler.GetApplicationUpdatesHandler;
import com.ralsalor.gadgets.serving.handler.GetGadgetPropsHandler;
import com.ralsalor.gadgets.serving.handler.GetUserInfoHandler;
import com.ralsalor.gadgets.serving.handler.GetUserPrefsHandler;
import com.ralsalor.gadgets.serving.handler.InitHandler;
import com.ralsalor.gadgets.serving.handler.LoginOnDemandHandler;
import com.ralsalor.gadgets.serving.handler.LogoutHandler;
import com.ralsalor.gadgets.serving.handler.NotificationSubscriptionHandler;
import com.ralsalor.gadgets.serving.handler.ReceivedEventsHandler;
import com.ralsalor.gadgets.serving.handler.RemoteDisableHandler;
import com.ralsalor.gadgets.serving.handler.SSLClientAuthHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * The handlers of the gadget API's methods, by the method name that ends a request's path.
 * GadgetAPIServlet creates it at its start and keeps it in the servlet context.
 */
public class APIMethodHandlerMgr {

	/**
	 * This is the name of the servlet context attribute that getHandler reads the manager from.
	 */
	private static final String CONTEXT_ATTRIBUTE = "API_METHOD_HANDLER_MGR";

	/**
	 * Only init fills the map. getHandler reads it without locking, so every handler has to be in
	 * place before requests arrive.
	 */
	private final Map<String, APIMethodHandler> handlers = new HashMap<String, APIMethodHandler>();

	public void init(ServletConfig config) throws ServletException {
		// Names match exactly and are case-sensitive; for example, "getup" finds
		// GetUserPrefsHandler, while "getUp" finds nothing.
		handlers.put("init", new InitHandler());
		handlers.put("query", new BackendQueryHandler());
		handlers.put("getuserinfo", new GetUserInfoHandler());
		handlers.put("getup", new GetUserPrefsHandler());
		handlers.put("deleteup", new DeleteUserPrefHandler());
		handlers.put("getgadgetprefs", new GetGadgetPropsHandler());
		handlers.put("updates", new GetApplicationUpdatesHandler());
		handlers.put("appversionaccess", new RemoteDisableHandler());
		handlers.put("authentication", new AuthenticationHandler());
		handlers.put("logout", new LogoutHandler());
		handlers.put("login", new LoginOnDemandHandler());
		handlers.put("authenticate", new AuthenticateHandler());
		handlers.put("composite", new CompositeRequestHandler());
		handlers.put("notifications", new NotificationSubscriptionHandler());
		handlers.put("receivedevents", new ReceivedEventsHandler());
		handlers.put("activitylog", new ActivityLogHandler());
		handlers.put("analytics", new AnalyticsHandler());
		handlers.put("friendlyname", new FriendlyNameHandler());
		handlers.put("sslclientauth", new SSLClientAuthHandler());
		try {
			// Handlers are all created first and initialized afterwards, in the map's iteration
			// order, which a HashMap does not fix. An IOException from one handler stops the loop
			// and leaves the later handlers uninitialized.
			for (APIMethodHandler handler : handlers.values()) {
				handler.init(config);
			}
		} catch (IOException e) {
			throw new ServletException("Failed to start the gadget API handlers", e);
		}
	}

	/**
	 * @throws GadgetRuntimeException when no handler serves the method name
	 */
	public static APIMethodHandler getHandler(String name, ServletContext context) {
		APIMethodHandlerMgr mgr = (APIMethodHandlerMgr) context.getAttribute(CONTEXT_ATTRIBUTE);
		// A missing manager and an unknown name are reported the same way; for example, "foo"
		// gives "There is no API method 'foo'".
		APIMethodHandler handler = mgr == null ? null : mgr.handlers.get(name);
		if (handler == null) {
			throw new GadgetRuntimeException("There is no API method '" + name + "'");
		}
		return handler;
	}
}
