package com.ralsalor.wink.extensions;

import javax.ws.rs.core.Application;

/**
 * This is a JAX-RS application with extensions to support the automatic deployment lifecycle of apache-wink. 
 */
public abstract class MFPJAXRSApplication extends Application{
	
	/**
	 * Get additional packages to scan for jax-rs resources (or providers); none by default
	 * @return package names, or null
	 */
	protected String[] getPackagesToScan(){
		return null;
	}
	
	/**
	 * Get package to scan for jax-rs resources (or providers); the package of this class by default
	 */
	protected String getPackageToScan(){
		// Uses the runtime class, so a subclass scans its own package by default.
		return getClass().getPackage().getName();
	}
	
	/**
	 * Called to initialize the application.
	 */
	protected void init() throws Exception{};
	
	/**
	 * Called to destroy the application for cleanup.
	 */
	protected void destroy() throws Exception{};
}
