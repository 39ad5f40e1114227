package com.ralsalor.common.util.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Reads zip archives: unpacks all their entries into a folder, or gives one entry's bytes.
 */
public class UnZipper {

	private UnZipper() {
	}

	public static void unpack(File zipFile, File targetFolder) throws IOException {
		InputStream in = new FileInputStream(zipFile);
		try {
			unpack(in, targetFolder);
		} finally {
			in.close();
		}
	}

	/**
	 * Unpacks the archive into the folder, creating the folders it needs.
	 */
	public static void unpack(InputStream in, File targetFolder) throws IOException {
		ZipInputStream zip = new ZipInputStream(in);
		String folderPath = targetFolder.getCanonicalPath();
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			File target = new File(targetFolder, entry.getName());
			String targetPath = target.getCanonicalPath();
			if (!targetPath.equals(folderPath) && !targetPath.startsWith(folderPath + File.separator)) {
				throw new IOException("Zip entry lies outside the target folder: " + entry.getName());
			}
			if (entry.isDirectory()) {
				target.mkdirs();
				continue;
			}
			target.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(target);
			try {
				IOUtils.copy(zip, out);
			} finally {
				out.close();
			}
		}
	}

	/**
	 * The bytes of the named entry of the archive, or null when it has none.
	 */
	public static byte[] unpack(InputStream in, String entryName) throws IOException {
		ZipInputStream zip = new ZipInputStream(in);
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			if (entry.getName().equals(entryName)) {
				return IOUtils.toByteArray(zip);
			}
		}
		return null;
	}
}
