package com.ralsalor.common.util.zip;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Writes a zip archive to a stream; the archive ends with the given comment (UTF-8), which
 * ZipFileSigner later replaces with the archive's signature.
 */
public class Zipper implements Closeable {

	private final ZipOutputStream out;

	public Zipper(OutputStream out, String comment) {
		this.out = new ZipOutputStream(out);
		this.out.setComment(comment);
	}

	/**
	 * Adds the files of a folder, with paths relative to it; with recursive, those of its sub
	 * folders too.
	 */
	public void addFolder(File folder, boolean recursive) throws IOException {
		addFolder(folder, "", recursive);
	}

	private void addFolder(File folder, String prefix, boolean recursive) throws IOException {
		File[] files = folder.listFiles();
		if (files == null) {
			throw new IOException("Cannot list the folder " + folder);
		}
		for (File file : files) {
			if (file.isDirectory()) {
				if (recursive) {
					out.putNextEntry(new ZipEntry(prefix + file.getName() + "/"));
					out.closeEntry();
					addFolder(file, prefix + file.getName() + "/", true);
				}
			} else {
				out.putNextEntry(new ZipEntry(prefix + file.getName()));
				InputStream in = new FileInputStream(file);
				try {
					IOUtils.copy(in, out);
				} finally {
					in.close();
				}
				out.closeEntry();
			}
		}
	}

	@Override
	public void close() throws IOException {
		out.close();
	}
}
