package com.ralsalor.server.integration.api;

import com.ralsalor.common.type.Environment;

import java.io.File;

/**
 * Serves the skins of an application to the development shell.
 */
public interface ShellResourcesService {

	/**
	 * The JSON text that tells the shell which skin to load for the application's environment.
	 */
	String getSkinLoader(String appId, String appVersion, Environment environment) throws ShellResourcesException;

	/**
	 * The zip archive of the named skin.
	 */
	File getSkinContent(String appId, String appVersion, Environment environment, String skin) throws ShellResourcesException;
}
