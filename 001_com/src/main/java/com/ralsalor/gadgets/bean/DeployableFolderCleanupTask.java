/*
 * Walks every folder under the resources root and parses its name into deployable key parts and a
 * hash. It deletes a folder when the cluster's stored hash for that key differs from the folder's
 * hash and the folder for the stored hash exists.
 */
package com.ralsalor.gadgets.bean;

import com.ralsalor.common.util.GadgetApplicationStrings;
import com.ralsalor.common.util.GeneralUtil;
import com.ralsalor.common.type.Environment;
import com.ralsalor.core.clustering.ClusterSynchronizationDAO;
import com.ralsalor.gadgets.utils.GadgetUtils;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Removes the resource folders that an application left behind under an older hash once a new
 * deployable of it is on disk.
 */
public class DeployableFolderCleanupTask {

	private DeployableFolderCleanupTask() {
	}

	public static void cleanFolders() {
		Map<String, String> keysAndHash = ClusterSynchronizationDAO.get().getAllAppsKeysAndHash();
		for (File folder : GadgetUtils.getProps().getGadgetResourcesRoot().listFiles()) {
			GadgetApplicationStrings parts = GadgetApplicationStrings.parse(folder.getName());
			if (parts == null || !folder.isDirectory()) {
				continue;
			}
			String key = GeneralUtil.getDeployableName(parts.getGadgetUniqueId(), Environment.get(parts.getEnvironment()),
					parts.getVersion(), false);
			String hash = keysAndHash.get(key);
			// Example: folder key-abc with stored hash def is deleted only if key-def is a
			// directory, and a folder whose hash equals the stored one is kept.
			if (hash != null && !hash.equals(parts.getHash()) && new File(folder.getParentFile(), key + "-" + hash).isDirectory()) {
				FileUtils.deleteQuietly(folder);
			}
		}
	}
}
