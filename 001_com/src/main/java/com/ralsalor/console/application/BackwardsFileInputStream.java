package com.ralsalor.console.application;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Reads a file from its last byte to its first, so that the last lines of a long file come
 * first (each reversed).
 */
public class BackwardsFileInputStream extends InputStream {

	private static final int BUFFER_SIZE = 8192;

	private final RandomAccessFile file;
	private final byte[] buffer = new byte[BUFFER_SIZE];
	private long position;
	private int index;

	public BackwardsFileInputStream(File file) throws IOException {
		this.file = new RandomAccessFile(file, "r");
		this.position = this.file.length();
	}

	@Override
	public int read() throws IOException {
		if (index == 0) {
			if (position == 0) {
				return -1;
			}
			int length = (int) Math.min(BUFFER_SIZE, position);
			position -= length;
			file.seek(position);
			file.readFully(buffer, 0, length);
			index = length;
		}
		return buffer[--index] & 0xff;
	}

	@Override
	public void close() throws IOException {
		file.close();
	}
}
