package com.ralsalor.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * File and zip helpers shared by the deployers and the resource handlers.
 */
public class FileUtilities {

	/** Copies the stream to the output, to its end, and closes the input. */
	public static void stream(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
	}

	public static File createTemporaryDirectory(String prefix) throws IOException {
		return createTemporaryDirectory(prefix, "", null);
	}

	/** A new, empty directory in the parent (the system's temporary directory when null). */
	public static File createTemporaryDirectory(String prefix, String suffix, File parent) throws IOException {
		File directory = File.createTempFile(prefix, suffix, parent);
		if (!directory.delete() || !directory.mkdirs()) {
			throw new IOException("Cannot create the directory " + directory);
		}
		return directory;
	}

	/** Deletes a file or a directory tree in the background. */
	public static void removeAsynchronously(final File file) {
		Thread remover = new Thread(new Runnable() {
			public void run() {
				FileUtils.deleteQuietly(file);
			}
		}, "Remove " + file);
		remover.setDaemon(true);
		remover.start();
	}

	/** Whether the file lies inside the directory, after links and ".." are resolved. */
	public static boolean isFileInsideDirectory(File file, File directory) throws IOException {
		String directoryPath = directory.getCanonicalPath() + File.separator;
		return (file.getCanonicalPath() + File.separator).startsWith(directoryPath);
	}

	/** Whether the bytes start as a zip archive does. */
	public static boolean isZIPFile(byte[] content) {
		return content != null && content.length >= 4 && content[0] == 'P' && content[1] == 'K' && content[2] == 3 && content[3] == 4;
	}

	/**
	 * A copy of the zip, in a new temporary file of that prefix and suffix, with one more entry of
	 * that name and text.
	 */
	public static File appendToZip(File zip, String entryName, String content, String prefix, String suffix) throws IOException {
		File copy = File.createTempFile(prefix, suffix);
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(copy));
		try {
			byte[] buffer = new byte[8192];
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				out.putNextEntry(new ZipEntry(entry.getName()));
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				out.closeEntry();
			}
			out.putNextEntry(new ZipEntry(entryName));
			out.write(content.getBytes("UTF-8"));
			out.closeEntry();
		} finally {
			in.close();
			out.close();
		}
		return copy;
	}
}
