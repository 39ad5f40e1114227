package com.ralsalor.server.bundle.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

import javax.servlet.ServletContext;

import com.ralsalor.server.util.ProjectLocal;

/**
 * The places a project's resources and classes come from: its class loader (the libraries and the
 * classes of the web application), then the web application's WEB-INF folder.
 */
public class RalsalorBundles {

	private final ServletContext servletContext;
	private final ClassLoader projectClassLoader;

	public RalsalorBundles(ServletContext servletContext, ClassLoader projectClassLoader) {
		this.servletContext = servletContext;
		this.projectClassLoader = projectClassLoader;
	}

	/** The bundles of the project that the current thread works for, or null outside one. */
	public static RalsalorBundles getInstance() {
		return ProjectLocal.getRalsalorBundlesS();
	}

	public ClassLoader getProjectClassLoader() {
		return projectClassLoader;
	}

	/**
	 * Every resource of that path, in bundle order: the class loader's first, WEB-INF's last. A resource
	 * that can't be read fails with an UncheckedIOException, as most callers handle no checked one.
	 */
	public Collection<InputStream> lookupInBundles(String path) {
		Collection<InputStream> found = new ArrayList<InputStream>();
		try {
			Enumeration<URL> urls = projectClassLoader.getResources(path.startsWith("/") ? path.substring(1) : path);
			while (urls.hasMoreElements()) {
				found.add(urls.nextElement().openStream());
			}
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
		InputStream webResource = servletContext == null ? null
				: servletContext.getResourceAsStream("/WEB-INF/" + (path.startsWith("/") ? path.substring(1) : path));
		if (webResource != null) {
			found.add(webResource);
		}
		return found;
	}

	@SuppressWarnings("unchecked")
	public <T> Class<T> lookupClassInBundles(String className) throws ClassNotFoundException {
		return (Class<T>) Class.forName(className, true, projectClassLoader);
	}
}
