package com.ralsalor.core;

import java.io.File;

import com.ralsalor.server.util.ProjectLocal;

/**
 * The directories where the runtime keeps its files, inside the web application's temporary
 * directory.
 */
public class RalsalorDirectories {

	/** Where deployed adapters are unpacked; created when missing. */
	public static File getDataAdapters() {
		File tempDir = (File) ProjectLocal.getServletContextS().getAttribute("javax.servlet.context.tempdir");
		File adapters = new File(tempDir, "adapters");
		adapters.mkdirs();
		return adapters;
	}
}
