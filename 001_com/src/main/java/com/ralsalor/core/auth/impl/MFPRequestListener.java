/*
 * For each incoming request, reads the ProjectLocal stored as a servlet-context attribute and
 * passes it to ProjectLocal.set, then calls ProjectLocal.unset when that request is destroyed, so
 * each request is bracketed by a set and an unset.
 */
package com.ralsalor.core.auth.impl;

import com.ralsalor.server.util.ProjectLocal;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

public class MFPRequestListener implements ServletRequestListener {

	@Override
	public void requestDestroyed(ServletRequestEvent requestEvent) {
		ProjectLocal.unset();
	}

	@Override
	public void requestInitialized(ServletRequestEvent requestEvent) {
		ProjectLocal projectLocal = (ProjectLocal)requestEvent.getServletContext().getAttribute("com.ralsalor.server.bundle.project.projectlocal");
		ProjectLocal.set(projectLocal);
	}
}
