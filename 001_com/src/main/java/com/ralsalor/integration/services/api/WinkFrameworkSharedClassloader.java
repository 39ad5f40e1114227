/*
 * Contract exposing one ClassLoader through getClassLoader.
 */
package com.ralsalor.integration.services.api;

public interface WinkFrameworkSharedClassloader {
		
		ClassLoader getClassLoader();
			
}
