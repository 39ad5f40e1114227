/*
 * Serves the development shell two answers for a deployed application environment: JSON about its
 * skins and loader script, and the archive of one skin. Both look up the environment by id,
 * version and environment through the application management service. A missing environment is
 * answered with a BAD_PARAMS error.
 */
package com.ralsalor.integration.services.impl;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.applications.resources.ApplicationDirectUpdateResource;
import com.ralsalor.applications.resources.WebResource;
import com.ralsalor.common.constants.Constants;
import com.ralsalor.common.type.ApplicationEnvironmentId;
import com.ralsalor.common.type.Environment;
import com.ralsalor.core.util.Services;
import com.ralsalor.server.integration.api.ErrorType;
import com.ralsalor.server.integration.api.ShellResourcesException;
import com.ralsalor.server.integration.api.ShellResourcesService;

import java.io.File;
import java.io.IOException;

/**
 * The skins of a deployed application environment for the development shell: the skin loader
 * (the skin's script js/skinLoader.js that picks a skin on the device, its checksum and the skins
 * the environment has, under the names that the direct update answer uses) and the skin's direct
 * update archive that the deployment made.
 */
public class ShellResourcesServiceImpl implements ShellResourcesService {

	@Override
	public String getSkinLoader(String appId, String appVersion, Environment environment) throws ShellResourcesException {
		RalsalorApplicationEnvironmentRuntime appEnv = getApplicationEnvironment(appId, appVersion, environment);
		JSONObject json = new JSONObject();
		JSONArray skins = new JSONArray();
		// The skin names are copied into a JSON array, so an environment with no skins gives an
		// empty array.
		skins.addAll(appEnv.getAvailableSkins());
		json.put("availableSkins", skins);
		json.put("skinLoaderChecksum", appEnv.getSkinLoaderChecksum());
		WebResource skinLoader = new WebResource(appEnv, "js/" + Constants.SKIN_LOADER_JS_FILENAME);
		// Without the loader file, the answer simply lacks skinLoaderContent, while the skin list
		// and checksum are still sent.
		if (skinLoader.getFile().isFile()) {
			try {
				json.put("skinLoaderContent", skinLoader.getContent());
			} catch (IOException e) {
				// A read failure is reported with the same BAD_PARAMS type and carries the I/O
				// message.
				throw new ShellResourcesException(ErrorType.BAD_PARAMS, "Cannot read the skin loader of " + appEnv.getId() + ": " + e.getMessage());
			}
		}
		return json.toString();
	}

	@Override
	public File getSkinContent(String appId, String appVersion, Environment environment, String skin) throws ShellResourcesException {
		RalsalorApplicationEnvironmentRuntime appEnv = getApplicationEnvironment(appId, appVersion, environment);
		// The skin name selects the direct update archive. A name the environment lacks, or one
		// whose archive is not a regular file, gives BAD_PARAMS instead of a path.
		File zip = new ApplicationDirectUpdateResource(appEnv, skin).getFile();
		if (!zip.isFile()) {
			throw new ShellResourcesException(ErrorType.BAD_PARAMS, "The application " + appId + " has no skin '" + skin + "'");
		}
		return zip;
	}

	private RalsalorApplicationEnvironmentRuntime getApplicationEnvironment(String appId, String appVersion, Environment environment)
			throws ShellResourcesException {
		// Application id, environment and version together identify one deployed environment; null
		// means that combination is not deployed.
		RalsalorApplicationEnvironmentRuntime appEnv = Services.getApplicationManagementService()
				.getApplicationEnvironment(new ApplicationEnvironmentId(appId, environment, appVersion));
		if (appEnv == null) {
			throw new ShellResourcesException(ErrorType.BAD_PARAMS, "Cannot download app resources. The application " + appId + " version "
					+ appVersion + " is not deployed for " + environment.getId() + ".");
		}
		return appEnv;
	}
}
