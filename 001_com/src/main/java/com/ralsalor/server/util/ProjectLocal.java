/*
 * Holds one project's shared references for the duration of a request: its configuration, core
 * bean factory, bundles, JPA template, service manager state, servlet context, adapter sessions,
 * adapter interface types, contexts keyed by request id and any context initialization error. An
 * instance is bound through the inherited set and released with unset. The static accessors ending
 * in S read from the bound instance and return null when none is bound. servletInit binds the
 * instance stored as a servlet context attribute, and createProjectLocalRunnable lets a task run
 * with this instance bound wherever it executes.
 */
package com.ralsalor.server.util;

import com.ralsalor.common.util.BaseProjectLocal;
import com.ralsalor.common.util.ReentrantMap;
import com.ralsalor.server.bundle.api.ServiceManager;
import com.ralsalor.server.bundle.api.RalsalorBundles;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.orm.jpa.JpaTemplate;

/**
 * This class holds all references that might be needed for objects during a request in MFP.
 *
 * Requests and project threads use the method "set" with their own instance of ProjectLocal
 * and at the end remove it with "unset".
 */
public class ProjectLocal extends BaseProjectLocal {

	private RalsalorConfiguration ralsalorConfig;
	private BeanFactory coreBeanFactory;
	private RalsalorBundles ralsalorBundles;
	private JpaTemplate jpaTemplate;
	private ServiceManager.CommonState serviceManagerCommonState;
	private ServletContext servletContext;
	/**
	 * The synchronized wrapper guards only single calls, so iterating this set still needs a lock
	 * on the set itself.
	 */
	private final Set allSessions = Collections.synchronizedSet(new HashSet());
	private final Map<String , Type> interfaceAdapterTypes = new HashMap<String , Type> ();
	/**
	 * Keyed by request id; an entry stays until unmapRequestContextFromRequestId removes it, so
	 * each mapping needs a matching unmap.
	 */
	private final Map<Long, Object> contextsByRequestId = Collections.synchronizedMap(new ReentrantMap<Long, Object>());
	private Throwable contextInitException;

	public static ProjectLocal get() {
		// The cast throws ClassCastException if the bound instance is some other BaseProjectLocal
		// subclass; null passes through unchanged.
		BaseProjectLocal pls = BaseProjectLocal.get();
		return (ProjectLocal)pls;
	}

	public static boolean servletInit(ServletContext context) {
		// Binds whatever instance was stored under this attribute and returns the result of set
		// unchanged.
		ProjectLocal projectLocal = (ProjectLocal)context.getAttribute("com.ralsalor.server.bundle.project.projectlocal");
		return set(projectLocal);
	}

	public RalsalorConfiguration getRalsalorConfig() {
		return ralsalorConfig;
	}

	public static RalsalorConfiguration getRalsalorConfigS() {
		if (isSet()) {
			return get().getRalsalorConfig();
		} else {
			return null;
		}
	}

	public void setRalsalorConfig(RalsalorConfiguration ralsalorConfig) {
		this.ralsalorConfig = ralsalorConfig;
	}

	public BeanFactory getCoreBeanFactory() {
		return coreBeanFactory;
	}

	public static BeanFactory getCoreBeanFactoryS() {
		if (isSet()) {
			return get().getCoreBeanFactory();
		} else {
			return null;
		}
	}

	public void setCoreBeanFactory(BeanFactory coreBeanFactory) {
		this.coreBeanFactory = coreBeanFactory;
	}

	public RalsalorBundles getRalsalorBundles() {
		return ralsalorBundles;
	}

	public static RalsalorBundles getRalsalorBundlesS() {
		if (isSet()) {
			return get().getRalsalorBundles();
		} else {
			return null;
		}
	}

	public void setRalsalorBundles(RalsalorBundles ralsalorBundles) {
		this.ralsalorBundles = ralsalorBundles;
	}

	public JpaTemplate getJpaTemplate() {
		return jpaTemplate;
	}

	public static JpaTemplate getJpaTemplateS() {
		if (isSet()) {
			return get().getJpaTemplate();
		} else {
			return null;
		}
	}

	public void setJpaTemplate(JpaTemplate jpaTemplate) {
		this.jpaTemplate = jpaTemplate;
	}

	public ServiceManager.CommonState getSMCommonState() {
		return this.serviceManagerCommonState;
	}

	public static ServiceManager.CommonState getSMCommonStateS() {
		if (isSet()) {
			return get().getSMCommonState();
		} else {
			return null;
		}
	}

	public void setSMCommonState(ServiceManager.CommonState commonState) {
		this.serviceManagerCommonState = commonState;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public static ServletContext getServletContextS() {
		// Unlike the other static accessors, this one checks the result of get for null instead of
		// calling isSet.
		ProjectLocal ls = ProjectLocal.get();
		if (ls != null) {
			return ls.getServletContext();
		} else {
			return null;
		}
	}

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public Set getAdapterSessions() {
		return allSessions;
	}

	public static Set getAdapterSessionsS() {
		if (isSet()) {
			return get().getAdapterSessions();
		} else {
			return null;
		}
	}

	public static Map<String, Type> getInterfaceAdapterTypesS() {
		Map<String, Type> res = null;
		if (isSet()) {
			res = get().getInterfaceAdapterTypes();
		}
		return res;
	}

	public Map<String, Type> getInterfaceAdapterTypes() {
		return interfaceAdapterTypes;
	}

	/**
	 * The long id is boxed to a Long key, so a lookup with the same numeric id finds the same
	 * entry.
	 */
	public void mapRequestContextToRequestId(long requestId, Object context) {
		contextsByRequestId.put(requestId, context);
	}
	public void unmapRequestContextFromRequestId(long requestId) {
		contextsByRequestId.remove(requestId);
	}
	public Object getRequestContext(long requestId) {
		return contextsByRequestId.get(requestId);
	}

	public Runnable createProjectLocalRunnable(Runnable r) {
		return new RunnableWrapper(this, r);
	}

	private static class RunnableWrapper implements Runnable {

		private Runnable innerRunnable;
		private ProjectLocal projectLocal;

		public RunnableWrapper(ProjectLocal projectLocal, Runnable innerRunnable) {
			this.projectLocal = projectLocal;
			this.innerRunnable = innerRunnable;
		}

		public void run() {
			// unset runs only when set returned true, and it sits in finally so it still runs if
			// the inner runnable throws.
			boolean projectLocalIsSetByMe = set(projectLocal);
			try {
				innerRunnable.run();
			} finally {
				if (projectLocalIsSetByMe) {
					unset();
				}
			}
		}
	}

	/**
	 * Stored for later retrieval; getContextInitException returns null until this is called.
	 */
	public void setContextInitException(Throwable contextInitException) {
		this.contextInitException = contextInitException;
	}

	public Throwable getContextInitException() {
		return contextInitException;
	}
}
