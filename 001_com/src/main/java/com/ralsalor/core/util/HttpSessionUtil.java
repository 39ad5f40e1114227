package com.ralsalor.core.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The HTTP session of a request, its id, and the lock that the requests of one session share.
 */
public class HttpSessionUtil {

	private static final String SESSION_LOCK = HttpSessionUtil.class.getName() + ".lock";

	public static HttpSession getSession(HttpServletRequest request) {
		return getSession(request, true);
	}

	public static HttpSession getSession(HttpServletRequest request, boolean create) {
		return request.getSession(create);
	}

	public static String getSessionId(HttpServletRequest request) {
		return getSessionId(request, true);
	}

	/** The session's id, or null when the request has no session and none is to be created. */
	public static String getSessionId(HttpServletRequest request, boolean create) {
		HttpSession session = getSession(request, create);
		return session == null ? null : session.getId();
	}

	/** Gives the request's session the lock object that getSessionLock hands out. */
	public static void setLockOnSession(HttpServletRequest request) {
		HttpSession session = getSession(request, true);
		synchronized (HttpSessionUtil.class) {
			if (session.getAttribute(SESSION_LOCK) == null) {
				session.setAttribute(SESSION_LOCK, new Object());
			}
		}
	}

	/** The session's lock; the session itself when setLockOnSession has not given it one. */
	public static Object getSessionLock(HttpSession session) {
		Object lock = session.getAttribute(SESSION_LOCK);
		return lock != null ? lock : session;
	}

	/** The request's method and URI with its session id, for the log. */
	public static String getRequestIdentifiers(HttpServletRequest request) {
		HttpSession session = getSession(request, false);
		return request.getMethod() + " " + request.getRequestURI() + " (session " + (session == null ? "none" : session.getId()) + ")";
	}
}
