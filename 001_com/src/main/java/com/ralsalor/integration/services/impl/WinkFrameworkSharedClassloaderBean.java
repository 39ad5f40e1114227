/*
 * Unpacks jar files bundled as classpath resources under /wink_jars into a working directory and
 * builds one ParentLastClassLoader over them. setTempResourcesDir must be called before init,
 * because init resolves its target folder from that directory. init reads the jar names, copies
 * each jar to disk, starts a background cleanup of earlier folders, and then builds the loader.
 * getClassLoader returns that loader, or null if init has not run.
 */
package com.ralsalor.integration.services.impl;

import com.ralsalor.adapters.rest.ParentLastClassLoader;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.util.WorkingDirectory;
import com.ralsalor.integration.services.api.WinkFrameworkSharedClassloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * This class is a spring bean, that explodes all bundled Wink jar deps, and throws them into one ParentLastClassLoader
 * This classloader shall be shared throughout the lifetime of the Ralsalor instance.
 */
@SuppressWarnings("unchecked")
public class WinkFrameworkSharedClassloaderBean implements WinkFrameworkSharedClassloader {
	private final static RalsalorServerLogger logger = new RalsalorServerLogger(WinkFrameworkSharedClassloaderBean.class, RalsalorLogger.MessagesBundles.CORE);
	private ParentLastClassLoader winkFrameworkClassLoader;
	private File winkJarsFolder;
	private WorkingDirectory tempResourcesDir;

	@Override
	public String toString() {
		return "WinkFrameworkSharedClassloaderBean [winkFrameworkClassLoader=" + winkFrameworkClassLoader
				+ ", winkJarsFolder=" + winkJarsFolder + ", tempResourcesDir=" + tempResourcesDir + "]";
	}

	public void setTempResourcesDir(WorkingDirectory tempResourcesDir) {
		this.tempResourcesDir = tempResourcesDir;
	}

	/**
	 * Explode all Wink jars.
	 *
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	public void init() throws ClassNotFoundException, IOException {
		ArrayList<URL> urls = new ArrayList<URL>();
		File winkJarsFolderContainer = new File(tempResourcesDir.getFile(), "wl_wink_jars_folder");
		// A folder named by System.nanoTime() gives each run its own directory, so jars from
		// earlier runs are never overwritten.
		winkJarsFolder = new File(winkJarsFolderContainer, Long.toString(System.nanoTime()));
		winkJarsFolder.mkdirs();
		InputStream listStream = getClass().getResourceAsStream("/wink_jars/filelist");
		String line;
		try {
			// Only the first line of the list is used; an empty list file makes get(0) throw
			// IndexOutOfBoundsException.
			line = IOUtils.readLines(listStream).get(0);
		} finally {
			IOUtils.closeQuietly(listStream);
		}
		// For example, "a.jar;b.jar" yields two entries, each copied from /wink_jars/<name> into
		// winkJarsFolder.
		String[] deps = line.split(";");
		for (String jar : deps) {
			// The filelist entry itself is not unpacked
			if (!jar.equalsIgnoreCase("filelist")) {
				// Create a file resource inside winkJarsFolder folder
				File jarFile = new File(winkJarsFolder, jar);
				logger.debug("init", "Adding jar: " + jarFile);
				FileOutputStream fos = new FileOutputStream(jarFile);
				InputStream is = getClass().getResourceAsStream("/wink_jars/" + jar);
				try {
					IOUtils.copy(is, fos);
					fos.flush();
					// Closing inside the try lets a write or flush failure propagate as
					// IOException; the quiet closes in finally only cover streams left open by an
					// earlier exception.
					fos.close();
					is.close();
				} finally {
					IOUtils.closeQuietly(fos);
					IOUtils.closeQuietly(is);
				}
				// Create a url from the file resource
				urls.add(jarFile.toURI().toURL());
			}
		}
		// Cleanup starts only after the current folder is filled and excludes it by equality, so
		// the jars just copied are kept.
		deleteOldWinkJarFolders(winkJarsFolderContainer, winkJarsFolder);

		String[] parentPackages = { "com.ralsalor.wink.extensions", "com.ibm.websphere.jaxrs.providers.json4j", "com.ralsalor.adapters.rest.ServiceDocumenter"};
		// The URL array keeps the order of the names in the filelist.
		winkFrameworkClassLoader = new ParentLastClassLoader(urls.toArray(new URL[0]), parentPackages, getWebAppClassLoader());
		winkFrameworkClassLoader.addPrivateResource("META-INF");
		logger.debug("init", "Created: " + toString());

	}

	/*
	 * Deletes old Wink jar folders that were used in previous runs. Deletion runs in a separate thread.
	 */
	private void deleteOldWinkJarFolders(final File container, final File currentFolder) {
		Runnable deleteOperation = new Runnable() {
			public void run() {
				File[] foldersToDelete = container.listFiles();
				for (File folder : foldersToDelete) {
					if (!folder.equals(currentFolder)) {
						FileUtils.deleteQuietly(folder);
					}
				}
			}
		};
		// The thread is not joined, so init returns while old folders may still be deleting.
		new Thread(deleteOperation).start();
	}

	public ClassLoader getClassLoader() {
		return winkFrameworkClassLoader;
	}

	private ClassLoader getWebAppClassLoader() {
		ClassLoader appClassLoader = null;
		final String MN = "WinkFrameworkSharedClassloaderBean.getWebAppClassLoader";
		try {
			// The loader that defines this class, found through the thread context loader, becomes
			// the parent; if it cannot be found, this bean's own loader is used instead.
			appClassLoader = Thread.currentThread().getContextClassLoader()
					.loadClass("com.ralsalor.server.bundle.project.JeeProjectActivator").getClassLoader();
			logger.debug(MN, "Getting the Application classloader from the TCCL" + appClassLoader);
		} catch (ClassNotFoundException cnfe) {
			appClassLoader = getClass().getClassLoader();
			logger.debug(MN, "Falling back to the classloader of current class'" + appClassLoader);
		}
		return appClassLoader;

	}

}
