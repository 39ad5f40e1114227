package com.ralsalor.applications.resources;

import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.common.type.ApplicationEnvironmentId;

/**
 * Represents the Application Meta Information Resource that is kept in the server's database.
 * Under the hood, it also represents the meta file the is kept on the Server's file-system.
 */
public class ApplicationMetaResource extends ApplicationResource {

	/**
	 * Uses the sha of the given runtime environment, so the file is resolved in that environment's
	 * current "meta" folder.
	 */
	public ApplicationMetaResource(
			RalsalorApplicationEnvironmentRuntime applicationEnvironment, String filename) {
		super(applicationEnvironment, filename);
	}
	
	/**
	 * Private so that an explicit sha is only supplied through getDeploymentDataResource.
	 */
	private ApplicationMetaResource(ApplicationEnvironmentId appEnvId, String filename, String sha) {
		super(appEnvId, filename, sha);
	}

	@Override
	protected String getLocalPath() {
		return "meta";
	}

	/**
	 * Retrieve a ApplicationMetaResource that represents the given deployment data file server's file system (and in the database)
	 */
	public static ApplicationMetaResource getDeploymentDataResource(ApplicationEnvironmentId appEnvId, String sha){
		return new ApplicationMetaResource(appEnvId, "deployment.data", sha);
	}
	
}
