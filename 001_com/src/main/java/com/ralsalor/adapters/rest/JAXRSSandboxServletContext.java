/*
 * Backs one sandbox's REST servlet with a minimal servlet context whose only real state is a
 * concurrent attribute map. Attribute reads and writes go straight to that map, logging goes to
 * the server logger, and clear() empties the map. Lookups of resources, dispatchers and
 * registrations return null or empty results. Calls that would add servlets, filters or listeners
 * throw UnsupportedOperationException, so callers must not rely on dynamic registration.
 */
package com.ralsalor.adapters.rest;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.descriptor.JspConfigDescriptor;

/**
 * The servlet context of one JAXRSSandbox's REST servlet: it holds the attributes that the sandbox and the Wink
 * runtime store (the request interceptor "winkReqHandler", the request processor) and has no resources, init
 * parameters, dispatchers or dynamic registration of its own.
 */
public class JAXRSSandboxServletContext implements ServletContext {

	/**
	 * Static, so it is shared by every instance, and it logs against the CORE bundle.
	 */
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(JAXRSSandboxServletContext.class, RalsalorLogger.MessagesBundles.CORE);
	/**
	 * ConcurrentHashMap lets several threads read and write attributes. It accepts no null keys or
	 * values, so a null name makes get, put and remove throw NullPointerException.
	 */
	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Enumeration<String> getAttributeNames() {
		// The enumeration walks the live key set, which does not throw on concurrent changes but
		// may or may not show them.
		return Collections.enumeration(attributes.keySet());
	}

	public void setAttribute(String name, Object object) {
		// A null value must not reach put, which would throw. Treating it as removal also matches
		// the servlet rule that setting null is the same as removeAttribute.
		if (object == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, object);
		}
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	/** Drops every attribute; called when the sandbox is disposed. */
	public void clear() {
		// After this, every getAttribute call returns null until the sandbox or the runtime stores
		// values again.
		attributes.clear();
	}

	public String getContextPath() {
		// An empty string is the servlet API's form for the root context.
		return "";
	}

	public ServletContext getContext(String uripath) {
		return null;
	}

	public int getMajorVersion() {
		// Reports servlet API 3.1 for both the declared and the effective version.
		return 3;
	}

	public int getMinorVersion() {
		return 1;
	}

	public int getEffectiveMajorVersion() {
		return 3;
	}

	public int getEffectiveMinorVersion() {
		return 1;
	}

	public String getMimeType(String file) {
		return null;
	}

	public Set<String> getResourcePaths(String path) {
		// This context has no resources, so every resource lookup returns null rather than
		// throwing.
		return null;
	}

	public URL getResource(String path) {
		return null;
	}

	public InputStream getResourceAsStream(String path) {
		return null;
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		return null;
	}

	public RequestDispatcher getNamedDispatcher(String name) {
		return null;
	}

	@SuppressWarnings("deprecation")
	public Servlet getServlet(String name) {
		return null;
	}

	@SuppressWarnings("deprecation")
	public Enumeration<Servlet> getServlets() {
		return Collections.enumeration(Collections.<Servlet> emptyList());
	}

	@SuppressWarnings("deprecation")
	public Enumeration<String> getServletNames() {
		return Collections.enumeration(Collections.<String> emptyList());
	}

	public void log(String msg) {
		log(msg, null);
	}

	@SuppressWarnings("deprecation")
	public void log(Exception exception, String msg) {
		// Both shorter log forms pass through log(String, Throwable); this deprecated one swaps
		// its arguments into that order.
		log(msg, exception);
	}

	public void log(String message, Throwable throwable) {
		// With no throwable the message is logged at debug level; with one, the throwable and the
		// text are logged as an error.
		if (throwable == null) {
			logger.debug("log", message);
		} else {
			logger.errorNoExternalization(throwable, "log", message);
		}
	}

	public String getRealPath(String path) {
		return null;
	}

	public String getServerInfo() {
		return "JAXRSSandbox";
	}

	public String getInitParameter(String name) {
		return null;
	}

	public Enumeration<String> getInitParameterNames() {
		return Collections.enumeration(Collections.<String> emptyList());
	}

	public boolean setInitParameter(String name, String value) {
		// Init parameters cannot be set, and false tells the caller that nothing was stored.
		return false;
	}

	public String getServletContextName() {
		return "JAXRSSandbox";
	}

	public ServletRegistration.Dynamic addServlet(String servletName, String className) {
		// Dynamic registration is not supported, so each add and create method throws instead of
		// returning a registration.
		throw new UnsupportedOperationException();
	}

	public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) {
		throw new UnsupportedOperationException();
	}

	public ServletRegistration.Dynamic addServlet(String servletName, Class<? extends Servlet> servletClass) {
		throw new UnsupportedOperationException();
	}

	public <T extends Servlet> T createServlet(Class<T> clazz) {
		throw new UnsupportedOperationException();
	}

	public ServletRegistration getServletRegistration(String servletName) {
		return null;
	}

	public Map<String, ? extends ServletRegistration> getServletRegistrations() {
		return Collections.emptyMap();
	}

	public FilterRegistration.Dynamic addFilter(String filterName, String className) {
		throw new UnsupportedOperationException();
	}

	public FilterRegistration.Dynamic addFilter(String filterName, Filter filter) {
		throw new UnsupportedOperationException();
	}

	public FilterRegistration.Dynamic addFilter(String filterName, Class<? extends Filter> filterClass) {
		throw new UnsupportedOperationException();
	}

	public <T extends Filter> T createFilter(Class<T> clazz) {
		throw new UnsupportedOperationException();
	}

	public FilterRegistration getFilterRegistration(String filterName) {
		return null;
	}

	public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
		return Collections.emptyMap();
	}

	public SessionCookieConfig getSessionCookieConfig() {
		return null;
	}

	/**
	 * Ignored, because this context keeps no session settings.
	 */
	public void setSessionTrackingModes(Set<SessionTrackingMode> sessionTrackingModes) {
	}

	public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
		return Collections.emptySet();
	}

	public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
		return Collections.emptySet();
	}

	public void addListener(String className) {
		throw new UnsupportedOperationException();
	}

	public <T extends EventListener> void addListener(T t) {
		throw new UnsupportedOperationException();
	}

	public void addListener(Class<? extends EventListener> listenerClass) {
		throw new UnsupportedOperationException();
	}

	public <T extends EventListener> T createListener(Class<T> clazz) {
		throw new UnsupportedOperationException();
	}

	public JspConfigDescriptor getJspConfigDescriptor() {
		return null;
	}

	public ClassLoader getClassLoader() {
		// Read from the calling thread at each call, so different threads may get different
		// loaders.
		return Thread.currentThread().getContextClassLoader();
	}

	public void declareRoles(String... roleNames) {
	}

	public String getVirtualServerName() {
		// Null, because this context belongs to no virtual server.
		return null;
	}
}
