/*
 * Base for resources stored per application environment and sha under the gadget resources root.
 * The constructor computes a deployable key that serves as the folder prefix. getDirPath joins the
 * prefix, the sha and the subclass's getLocalPath into one folder and checks that it stays inside
 * the root. ResourceBase then adds the relative path to that folder.
 */
package com.ralsalor.applications.resources;

import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.common.type.ApplicationEnvironmentId;
import com.ralsalor.common.util.FileUtilities;
import com.ralsalor.common.util.GeneralUtil;
import com.ralsalor.gadgets.GadgetRuntimeException;
import com.ralsalor.gadgets.utils.GadgetUtils;

import java.io.File;
import java.io.IOException;

public class ApplicationResource extends ResourceBase {
	private final ApplicationEnvironmentId id;
	private final String prefix;
	private final String sha;
	
	/**
	 * @param sha version of this resource in order to support multiple side-by-side versions
	 */
	public ApplicationResource(ApplicationEnvironmentId id, String resourceRelativePath, String sha) {
		super(resourceRelativePath);
		this.id = id;
		this.sha = sha;
		
		prefix = GeneralUtil.getDeployableKey(id);
		
	}
	
	protected ApplicationResource(RalsalorApplicationEnvironmentRuntime applicationEnvironment, String resourceRelativePath) {
		this(applicationEnvironment.getId(), resourceRelativePath, applicationEnvironment.getSha());
	}
	
	public String getName() {
		return id.getName();
	}
	
	public String getEnvironmentId() {
		return id.getEnvironment().getId();
	}


	public ApplicationResource(RalsalorApplicationEnvironmentRuntime applicationEnvironment) {
		// With a null relative path, getPath returns the directory itself and getFileName throws.
		this(applicationEnvironment, null);
	}

	@Override
	public String getDirPath() {
		try {
			File resourceRoot = GadgetUtils.getProps().getGadgetResourcesRootFolder();
			File temp = new File(resourceRoot, getRootPath());
			// Rejects an id whose key would climb out of the resources root. An IOException during
			// canonicalisation becomes a GadgetRuntimeException.
			if (FileUtilities.isFileInsideDirectory(temp, resourceRoot)) {	
				return temp.getCanonicalPath();
			}
			throw new GadgetRuntimeException("Permission denied: It is forbidden to access a resource outside " + resourceRoot);
		} catch (IOException e){
			throw new GadgetRuntimeException("failed to get directory path for: " + getRootPath());
		}
	}
	
	private String getRootPath() {
		StringBuilder folderName = new StringBuilder(prefix);
		// we add the environment sha as the application 'version' which is reflected in the created folder name
		folderName.append("-");
		folderName.append(sha);
	
		String localPath = getLocalPath();
		if (localPath != null) {
			return folderName.append("/").append(localPath).toString();
		}
		return folderName.toString();
	}
	
	/**
	 * Subclasses override this to pick their subfolder. Returning null keeps files at the top of
	 * the versioned folder.
	 */
	protected String getLocalPath(){
		return null;
	}

	public String getPrefix() {
		return prefix;
	}
}
