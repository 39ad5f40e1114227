/*
 * Minimal ServletConfig for the sandboxed REST servlet: a fixed servlet name, the supplied
 * context, and no init parameters.
 */
package com.ralsalor.adapters.rest;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class JAXRSServletConfig implements ServletConfig {

	private ServletContext servletContext;
	private TreeMap<String, String> initParams;

	public JAXRSServletConfig(ServletContext servletContext) {
		this.servletContext = servletContext;
		// Nothing in this class adds entries, so the names enumeration is empty and
		// getInitParameter returns null for any name.
		initParams = new TreeMap<String, String>();
	}

	public String getServletName() {
		return "dont-care";
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public Enumeration<String> getInitParameterNames() {
		final Iterator<String> iter = initParams.keySet().iterator();
		
		return new Enumeration<String>() {
			public boolean hasMoreElements() {
				return iter.hasNext();
			}
			public String nextElement() {
				return iter.next();
			}
		};
	}

	public String getInitParameter(String name) {
		return initParams.get(name);
	}
}
