package com.ralsalor.core.util;

import java.io.File;

/**
 * A directory that the runtime works in, created when it is missing.
 */
public class WorkingDirectory {

	private final File file;

	public WorkingDirectory(String path) {
		file = new File(path);
		file.mkdirs();
	}

	public File getFile() {
		return file;
	}
}
