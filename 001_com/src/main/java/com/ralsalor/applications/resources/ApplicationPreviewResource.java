/*
 * Places an application environment's preview files in the preview subfolder of that environment's
 * versioned folder.
 */
package com.ralsalor.applications.resources;

import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;

public class ApplicationPreviewResource extends ApplicationResource {
	
	public ApplicationPreviewResource(
			RalsalorApplicationEnvironmentRuntime applicationEnvironment,
			String resourceRelativePath) {
		super(applicationEnvironment, resourceRelativePath);
	}

	@Override
	protected String getLocalPath() {
		return "preview";
	}

	
	
}
