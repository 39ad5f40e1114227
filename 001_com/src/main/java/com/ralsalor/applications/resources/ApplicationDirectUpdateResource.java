/*
 * Builds the zip archive for a direct update of one application environment and skin, kept in the
 * direct-update subfolder of that environment's versioned folder. The constructor derives the file
 * name from the deployable name, the skin and an optional delta marker. zipToTarget then resolves
 * the target through getFile, creates its parent folders and writes the source directory into it
 * with a Zipper.
 */
package com.ralsalor.applications.resources;

import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.common.security.directupdate.ZipFileSigner;
import com.ralsalor.common.type.ApplicationEnvironmentId;
import com.ralsalor.common.util.GeneralUtil;
import com.ralsalor.common.util.zip.Zipper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class ApplicationDirectUpdateResource extends ApplicationResource {

	@SuppressWarnings("unused")
	private static final String FOLDER_NAME = "direct-update";
	
	public ApplicationDirectUpdateResource(RalsalorApplicationEnvironmentRuntime applicationEnvironment, String skin) {
		this(applicationEnvironment, skin, false);
    }
	
	public ApplicationDirectUpdateResource(RalsalorApplicationEnvironmentRuntime applicationEnvironment, String skin, boolean isDelta) {
		// The deployable name is taken without its suffix, so skin default with isDelta true gives
		// a name ending in -default-delta.zip.
		super(applicationEnvironment, getDeployableName(applicationEnvironment, false)+ "-" + skin + (isDelta ? "-delta" : "") + ".zip");
    }
	
	public void zipToTarget(File sourceDirectory) throws IOException {
		File targetFile = getFile();
		// The parent folder must exist before the FileOutputStream opens, and a failed mkdirs is
		// reported here with both paths.
		if (!targetFile.getParentFile().exists() &&
				!targetFile.getParentFile().mkdirs()){
			throw new IOException("Failed creating " + targetFile.getParentFile() + " to save the ApplicationDirectUpdateResource " + targetFile);
		}
		Zipper zipper = null;
		try {
			zipper = new Zipper(new FileOutputStream(targetFile), ZipFileSigner.getPaddingString());
			zipper.addFolder(sourceDirectory, true);
		} finally {
			// closeQuietly accepts the null left when the Zipper constructor throws, and it
			// ignores errors raised on close.
			IOUtils.closeQuietly(zipper);
		}
	}
	
	@Override
	protected String getLocalPath() {
		return "direct-update";
	}

	private static final String getDeployableName(RalsalorApplicationEnvironmentRuntime applicationEnvironment, boolean withSuffix){
		ApplicationEnvironmentId id = applicationEnvironment.getId();
		return GeneralUtil.getDeployableName(id.getName(), id.getEnvironment(), id.getVersion(), withSuffix);
	}
}
