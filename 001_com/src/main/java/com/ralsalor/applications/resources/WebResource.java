/*
 * Addresses a file inside one skin's folder under an environment's www folder. The two-argument
 * constructor uses the default skin, and getMainFileResource takes the file name from the
 * application's main file.
 */
package com.ralsalor.applications.resources;

import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.applications.bean.RalsalorApplicationRuntime;
import com.ralsalor.core.util.Services;

public class WebResource extends WebRootResource {
	
	
	public WebResource(RalsalorApplicationEnvironmentRuntime applicationEnvironment, String skinName, String resourceRelativePath) {
		// The skin is prefixed only when a path is given: skin default with index.html gives
		// default/index.html. A null path gives an empty string, which points at the www folder
		// itself.
		super(applicationEnvironment, resourceRelativePath != null ? skinName + "/" + resourceRelativePath : "");
	}
	
	public WebResource(RalsalorApplicationEnvironmentRuntime applicationEnvironment, String resourceRelativePath) {
		this(applicationEnvironment, "default", resourceRelativePath);
	}
	
	/**
	 * @return the Resource representing the main file of a given skin (e.g. index.html)
	 */
	public static WebResource getMainFileResource(RalsalorApplicationEnvironmentRuntime applicationEnvironment, String skinName){
		RalsalorApplicationRuntime application = Services.getApplicationManagementService().getApplication(applicationEnvironment.getName());
		return new WebResource(applicationEnvironment, skinName, application.getMainFile());
	}
	
}
