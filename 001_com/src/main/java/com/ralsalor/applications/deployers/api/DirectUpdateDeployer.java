package com.ralsalor.applications.deployers.api;

import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;

import java.io.File;
import java.io.IOException;

/**
 * EnvironmentDeployer checks for this interface with instanceof and calls it only for non-native
 * apps, after validation and thumbnail handling.
 */
public interface DirectUpdateDeployer {
	
	/**
	 * Deploy direct update for an application environment
	 * 
	 * @param applicationEnvironment application environment whose direct update resources are to be deployed
	 * @param deployTempDir app environment content
	 * @throws IOException an IO error occurred
	 */
	void deployDirectUpdate(RalsalorApplicationEnvironmentRuntime applicationEnvironment, File deployTempDir)
			throws IOException;

}
