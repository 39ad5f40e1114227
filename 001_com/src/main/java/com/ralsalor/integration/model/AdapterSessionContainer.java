/*
 * Keeps adapter state objects for one authentication context, grouped by adapter name, so that
 * state created during one request can be reused later in the same session. getSession gets the
 * instance from the authentication service bean and records it in the project-wide set returned by
 * ProjectLocal.getAdapterSessionsS. That set drives destroyAdapterSessions and guards destroy.
 * States that implement Destroyable are destroyed when the whole container is destroyed or when
 * the login module they are tied to logs out. All access to the per-adapter map is synchronized on
 * the container.
 */
package com.ralsalor.integration.model;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.core.auth.impl.AuthenticationContext;
import com.ralsalor.core.auth.impl.AuthenticationContextPlugin;
import com.ralsalor.core.auth.impl.AuthenticationServiceBean;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.server.util.ProjectLocal;

import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdapterSessionContainer implements AuthenticationContextPlugin {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(AdapterSessionContainer.class,RalsalorLogger.MessagesBundles.CORE);
	
	private AuthenticationContext authenticationContext;
	/**
	 * Maps an adapter name to the state objects stored for it. destroy sets it to null, which
	 * destroyAdapterSessions checks for.
	 */
	private Map<String, List<Object>> adapterNameToStateList = new HashMap<String, List<Object>>();

	@SuppressWarnings("unchecked")
	public static AdapterSessionContainer getSession() {
		AuthenticationServiceBean srv = (AuthenticationServiceBean) RssBrokerUtils.getBeanFactory().getBean(
				"ralsalorAuthenticationService");
		AdapterSessionContainer instance = srv.getContextPlugin(AdapterSessionContainer.class);
		Set sessions = ProjectLocal.getAdapterSessionsS();
		boolean isNewSession = sessions.add(instance);
		if (isNewSession) {
			logger.debug("getSession", "Created state container for session " + instance.authenticationContext.hashCode());
		}
		return instance;
	}

	/**
	 * Copies the shared set to an array while holding its lock, so that sessions can be destroyed
	 * without iterating the live set. Each session's map is read under that session's lock, and
	 * context.destroy is called outside it. Sessions that hold no entry for the adapter, or whose
	 * map is already null, are skipped.
	 */
	public static void destroyAdapterSessions(String adapter) {
		logger.debug("destroyAdapterSessions", "Destroying sessions involving adapter '" + adapter + "'");
		Set sessions = ProjectLocal.getAdapterSessionsS();
		AdapterSessionContainer[] snapshot;
		synchronized (sessions) {
			snapshot = (AdapterSessionContainer[]) sessions.toArray(new AdapterSessionContainer[sessions.size()]);
		}
		int i = 0;
		for (AdapterSessionContainer session : snapshot) {
			AuthenticationContext context;
			synchronized (session) {
				context = (session.adapterNameToStateList != null && session.adapterNameToStateList.containsKey(adapter))
						? session.authenticationContext : null;
			}
			if (context != null) {
				i++;
				context.destroy();
			}
		}
		logger.debug("destroyAdapterSessions", "destroyed " + i + "sessions for adapter '" + adapter + "'");
	}

	@Override
	public void setAuthenticationContext(AuthenticationContext authenticationContext) {
		this.authenticationContext = authenticationContext;
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized void destroy() {
		Set sessions = ProjectLocal.getAdapterSessionsS();
		if (!sessions.remove(this)) {
			return;
		}
		logger.debug("destroy", "Destroying state container for session " + authenticationContext.hashCode());

		for (Map.Entry<String, List<Object>> entry : adapterNameToStateList.entrySet()) {
			List<Object> states = entry.getValue();
			for (Object state : states) {
				if (state instanceof Destroyable) {
					logger.debug("destroy", "Destroying state of type " + state.getClass().getName() + " of adapter '"
							+ entry.getKey() + "' in session " + authenticationContext.hashCode());
					try {
						((Destroyable) state).destroy();
					} catch (Throwable e) {
						logger.error(e, "destroy", Messages.logger.destroyAdapterStateFailed, entry.getKey(), authenticationContext.hashCode());
					}
				}
			}
		}
		authenticationContext = null;
		adapterNameToStateList = null;
	}

	public synchronized <T> T getOrCreateAdapterState(String adapter, Class<T> stateClass, PrivilegedAction<T> createAction) {
		return getOrCreateAdapterState(adapter, null, stateClass, createAction);
	}

	/**
	 * Matches only states whose class is exactly stateClass; subclasses do not match. On a miss,
	 * createAction runs and a non-null result is stored. The adapter entry is created even before that. A
	 * non-null loginModule is recorded on LoginModuleRelated states.
	 */
	public synchronized <T> T getOrCreateAdapterState(String adapter, String loginModule, Class<T> stateClass,
			PrivilegedAction<T> createAction) {
		Object resultState = null;
		List<Object> stateList = adapterNameToStateList.get(adapter);
		if (stateList != null) {
			for (Object state : stateList) {
				// The loop does not stop at the first match, so if several states of the same
				// class were stored, the last one is returned.
				if (state.getClass() == stateClass) {
					resultState = state;
				}
			}
		} else {
			stateList = new ArrayList<Object>();
			adapterNameToStateList.put(adapter, stateList);
		}
		// Logged on both hits and misses, because it comes before the resultState check.
		logger.debug("getOrCreateAdapterState", "Creating state of type " + stateClass.getName() + " for adapter '" + adapter + "' in session "
				+ authenticationContext.hashCode());
		if (resultState == null) {
			resultState = createAction.run();
			if (resultState != null) {
				stateList.add(resultState);
			}
		}
		if (loginModule != null && resultState instanceof LoginModuleRelated) {
			((LoginModuleRelated) resultState).addRelatedLoginModule(loginModule);
		}
		return stateClass.cast(resultState);
	}

	/**
	 * Matching states are collected first and removed after the loop, which avoids modifying the
	 * list while iterating over it. Only Destroyable states are destroyed, but every matching
	 * state is removed. The adapter's key stays in the map even when its list becomes empty, so
	 * destroyAdapterSessions still treats the session as involving that adapter.
	 */
	public synchronized <T> void logoutFromLoginModule(String loginModuleName) {
		Set<String> adaptersSet = adapterNameToStateList.keySet();
		for (String adapter : adaptersSet) {
			List<Object> stateList = adapterNameToStateList.get(adapter);
			if (stateList != null) {
				List<Object> statesToRemove = new LinkedList<Object>();
				for (Object state : stateList) {
					if ((state instanceof LoginModuleRelated) && ((LoginModuleRelated) state).isRelatedLoginModule(loginModuleName)) {
						if (state instanceof Destroyable) {
							logger.debug("destroy", "Destroying state of type " + state.getClass().getName() + " of adapter '"
									+ adapter + " of login module '" + loginModuleName + "' in session " + authenticationContext.hashCode());
							try {
								((Destroyable) state).destroy();
							} catch (Throwable e) {
								logger.error(e, "logoutFromLoginModule", Messages.logger.destroyAdapterStateFailed, adapter, authenticationContext.hashCode());
							}
						}
						statesToRemove.add(state);
					}
				}
				stateList.removeAll(statesToRemove);
			}

		}
	}

	/**
	 * Returns the map's live key-set view rather than a copy, so later changes are visible through
	 * it and the lock covers only this call.
	 */
	public synchronized Set<String> getAdapters() {
		return adapterNameToStateList.keySet();
	}
}
