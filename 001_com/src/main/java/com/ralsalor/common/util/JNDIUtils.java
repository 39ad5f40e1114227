package com.ralsalor.common.util;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;

/**
 * Looks names up in the container's JNDI tree. A name that is not bound, or a container without
 * JNDI, gives null. Between startDebugJNDILookup and stopDebugJNDILookup a thread logs each lookup.
 */
public class JNDIUtils {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(JNDIUtils.class, RalsalorLogger.MessagesBundles.CORE);

	private static final ThreadLocal<Boolean> debugLookup = new ThreadLocal<Boolean>();

	public static void startDebugJNDILookup() {
		debugLookup.set(Boolean.TRUE);
	}

	public static void stopDebugJNDILookup() {
		debugLookup.remove();
	}

	private static Object lookup(String name) {
		Object value;
		InitialContext context = null;
		try {
			context = new InitialContext();
			value = context.lookup(name);
		} catch (NamingException e) {
			value = null;
		} finally {
			if (context != null) {
				try {
					context.close();
				} catch (NamingException e) {
					// nothing more to release
				}
			}
		}
		if (debugLookup.get() != null) {
			logger.debug("lookup", "JNDI lookup of " + name + " gave " + value);
		}
		return value;
	}

	/** The resource that the web application's reference of that name points to. */
	public static Object lookupResourceReference(String name, String contextPath) {
		return lookup("java:comp/env/" + name);
	}

	/** An environment entry of the web application. */
	public static String applicationScopeLookup(String name, String contextPath) {
		Object value = lookup("java:comp/env/" + name);
		return value == null ? null : value.toString();
	}

	/** An entry of the server's global JNDI tree. */
	public static String globalScopeLookup(String name) {
		Object value = lookup(name);
		return value == null ? null : value.toString();
	}
}
