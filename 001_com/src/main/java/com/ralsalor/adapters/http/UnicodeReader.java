package com.ralsalor.adapters.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * Reads text whose encoding a byte order mark may give: the mark (UTF-8, UTF-16 or UTF-32, either
 * byte order) chooses the encoding and is skipped; without one the given encoding is used, or
 * UTF-8 when none is given.
 */
public class UnicodeReader extends Reader {

	private static final int BOM_SIZE = 4;

	private final InputStreamReader reader;

	public UnicodeReader(InputStream in, String defaultEncoding) throws IOException {
		PushbackInputStream stream = new PushbackInputStream(in, BOM_SIZE);
		byte[] bom = new byte[BOM_SIZE];
		int read = 0;
		int n;
		while (read < BOM_SIZE && (n = stream.read(bom, read, BOM_SIZE - read)) > 0) {
			read += n;
		}
		String encoding;
		int skip;
		if (startsWith(bom, read, 0x00, 0x00, 0xFE, 0xFF)) {
			encoding = "UTF-32BE"; skip = 4;
		} else if (startsWith(bom, read, 0xFF, 0xFE, 0x00, 0x00)) {
			encoding = "UTF-32LE"; skip = 4;
		} else if (startsWith(bom, read, 0xEF, 0xBB, 0xBF)) {
			encoding = "UTF-8"; skip = 3;
		} else if (startsWith(bom, read, 0xFE, 0xFF)) {
			encoding = "UTF-16BE"; skip = 2;
		} else if (startsWith(bom, read, 0xFF, 0xFE)) {
			encoding = "UTF-16LE"; skip = 2;
		} else {
			encoding = defaultEncoding == null ? "UTF-8" : defaultEncoding; skip = 0;
		}
		if (read > skip) {
			stream.unread(bom, skip, read - skip);
		}
		reader = new InputStreamReader(stream, encoding);
	}

	private static boolean startsWith(byte[] bytes, int length, int... mark) {
		if (length < mark.length) {
			return false;
		}
		for (int i = 0; i < mark.length; i++) {
			if ((bytes[i] & 0xFF) != mark[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		return reader.read(cbuf, off, len);
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
