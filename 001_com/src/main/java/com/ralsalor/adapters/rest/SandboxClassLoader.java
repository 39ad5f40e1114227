package com.ralsalor.adapters.rest;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Classloader for SandboxJaxRs implementation.
 */
public class SandboxClassLoader extends ParentLastClassLoader {

	/**
	 * Search path: every entry of libsFolder first, then classesFolder last.
	 */
	public SandboxClassLoader(File libsFolder, File classesFolder, ClassLoader parentCL) throws ClassNotFoundException {
		super(convertToURLS(libsFolder, classesFolder), null, parentCL);
	}

	private static URL[] convertToURLS(File libsFolder, File classesFolder) {
		try {
			ArrayList<URL> urls = new ArrayList<URL>();
			
			// The order of scanning is significant
			scanDirectory(libsFolder, urls);
			
			// add also folder with classes at the end (this is a folder)
			urls.add(classesFolder.toURI().toURL());
			
			return urls.toArray(new URL[0]);
		} catch (MalformedURLException e) {
			// A malformed URL is rethrown as an Error, not a checked exception.
			throw new Error(e);
		}
	}

	private static void scanDirectory(File dir, ArrayList<URL> urls) throws MalformedURLException {
		// A null, missing or non-directory libsFolder adds nothing, and classesFolder is still
		// added. Every entry is added, not only jars, in File.list order.
		if(dir == null) {
			return;
		}
		if (dir.exists() && dir.isDirectory()) {
			String [] files = dir.list();
			for (String file:files) {
				urls.add(new File(dir, file).toURI().toURL());
			}
		}
	}
}
