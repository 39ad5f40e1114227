/*
 * Appends the reader's text in 8192-character chunks until read returns 0 or less, and closes the
 * reader even when reading fails.
 */
package com.ralsalor.core.util;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads character streams whole.
 */
public class IOUtils {

	public static StringBuilder readerToString(Reader reader) throws IOException {
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[8192];
		try {
			for (int n; (n = reader.read(buffer)) > 0;) {
				text.append(buffer, 0, n);
			}
		} finally {
			reader.close();
		}
		return text;
	}
}
