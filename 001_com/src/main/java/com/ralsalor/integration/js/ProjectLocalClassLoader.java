package com.ralsalor.integration.js;

/**
 * The class loader through which adapter scripts reach Java classes. It asks the context class
 * loader of the calling thread first, which the runtime sets to the project's class loader while
 * it runs project code, and the web application's loader after it.
 */
public class ProjectLocalClassLoader extends ClassLoader {

	public ProjectLocalClassLoader() {
		super(ProjectLocalClassLoader.class.getClassLoader());
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		if (context != null && context != this) {
			try {
				return Class.forName(name, resolve, context);
			} catch (ClassNotFoundException e) {
				// not in the project's loader: the web application's loader is asked below
			}
		}
		return super.loadClass(name, resolve);
	}
}
