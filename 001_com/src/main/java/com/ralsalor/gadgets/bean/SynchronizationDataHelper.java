package com.ralsalor.gadgets.bean;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Helpers of the synchronization data that the database keeps for deployables.
 */
public class SynchronizationDataHelper {

	private SynchronizationDataHelper() {
	}

	/**
	 * Writes a deployable to a new temporary file named after its key; the caller deletes it.
	 */
	public static File getDeployableAsFile(byte[] deployable, String deployableKey, String suffix) throws IOException {
		File file = File.createTempFile(deployableKey + "-", suffix);
		FileUtils.writeByteArrayToFile(file, deployable);
		return file;
	}
}
