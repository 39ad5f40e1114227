package com.ralsalor.test;

import com.ralsalor.common.constants.Constants;
import com.ralsalor.server.util.ProjectLocal;

/**
 * The runtime of the started web application, as its start built it: its ProjectLocal, set on the
 * calling thread the way a request gets it.
 */
public final class TestProject {

	private TestProject() {
	}

	/** Starts the web application if needed and sets its ProjectLocal on this thread. */
	public static ProjectLocal enter() throws Exception {
		ProjectLocal projectLocal = (ProjectLocal) WebAppServer.start().getServletContext()
				.getAttribute(Constants.SERVLET_PROJECT_LOCAL_ATTRIBUTE);
		ProjectLocal.unset();
		ProjectLocal.set(projectLocal);
		return projectLocal;
	}

	public static void leave() {
		ProjectLocal.unset();
	}
}
