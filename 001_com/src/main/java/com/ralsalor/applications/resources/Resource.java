package com.ralsalor.applications.resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Represents a Resource under the Application's folder on the Ralsalor Server's file-system
 * @see ResourceBase
 *
 */
public interface Resource {
	
	/**
	 * Paths are joined with "/" on every platform; java.io.File accepts it on Windows as well.
	 */
	public static final String FILE_SEPARATOR = "/";
	
	/**
	 * @return the local path of this resource (path to the directory + "/" + resource path relative to its parent) 
	 */
	String getPath();
	
	/**
	 * This method is somewhat redundant, but it is here to emphasize resources are always on 
	 * the file system, therefore it's ok (and also recommended) to use old java.io.File API.
	 * @return the resource java.io.File object that is represented by this Resource. 
	 */
	File getFile();
	
	/**
	 * @return the local directory path of this resource
	 */
	String getDirPath();
	
	/**
	 * @return file-part of the resource path 
	 */
	String getFileName();
	
	String getContent() throws IOException;
	
	InputStream getInputStream() throws IOException;
	
	boolean isDirectory();
	
	/**
	 * @return diff of file name relative to its parent (dir or archive)
	 */
	String getPathRelativeToRoot();
	
}
