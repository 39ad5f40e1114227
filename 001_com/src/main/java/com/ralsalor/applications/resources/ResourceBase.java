/*
 * Implements Resource on a directory that subclasses supply through getDirPath, plus an optional
 * relative path. getPath joins the two and checks containment. getFile, isDirectory, toString,
 * getContent and getInputStream all go through getPath, so each of them reruns that check.
 */
package com.ralsalor.applications.resources;

import com.ralsalor.gadgets.GadgetRuntimeException;
import com.ralsalor.gadgets.utils.GadgetUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

public abstract class ResourceBase implements Resource {
	
	private final String resourceRelativePath;

	ResourceBase(String resourceRelativePath) {
		this.resourceRelativePath = resourceRelativePath;
	}

	@Override
	public String getPath() {
		String dirPath = getDirPath();
		String path = dirPath;
		// A null relative path means the resource is the directory itself, so no containment check
		// is needed.
		if (resourceRelativePath != null) {
			path = path + Resource.FILE_SEPARATOR + resourceRelativePath;
			try {
				// Rejects relative paths such as ../other, which canonicalise to a place outside
				// dirPath.
				if (!isInsideDirectory(new File(path), new File(dirPath))) {
					throw new GadgetRuntimeException("Permission denied: It is forbidden to access a resource outside " + dirPath);
				}
			} catch (IOException e) {
				throw new GadgetRuntimeException("failed to get path for: " + resourceRelativePath);
			}
		}
		return path;
	}

	private static boolean isInsideDirectory(File file, File directory) throws IOException {
		String dir = directory.getCanonicalPath();
		String target = file.getCanonicalPath();
		// The trailing separator stops a sibling that shares the prefix from passing. For dir
		// /r/app, /r/app2/x fails, while /r/app/x and /r/app pass.
		String prefix = dir.endsWith(File.separator) ? dir : dir + File.separator;
		return target.equals(dir) || target.startsWith(prefix);
	}

	@Override
	public File getFile() {
		return new File(getPath());
	}

	@Override
	public String getPathRelativeToRoot() { 
		if (resourceRelativePath == null) {
			return ""; //$NON-NLS-1$
		}
		return resourceRelativePath; 
	}

	@Override
	public String getFileName() {
		if (resourceRelativePath == null) {
			throw new GadgetRuntimeException("No file name available for this resource (probably a directory)");
		}
		return GadgetUtils.parseFileName(resourceRelativePath);
	}

	@Override
	public boolean isDirectory() {
		return new File(getPath()).isDirectory();
	}
	
	@Override
	public String toString(){
		return getPath();
	}

	@Override
	public String getContent() throws IOException {		
		// This readFileToString overload decodes the file with the platform default charset.
		return FileUtils.readFileToString(getFile());
	}

	@Override
	public InputStream getInputStream() throws IOException {		
		return FileUtils.openInputStream(getFile());
	}
}
