/*
 * getOutputStream and getWriter both funnel into one body stream created on the first write, so
 * the compress decision and the Content-Encoding header come then, not when the wrapper is made.
 * flushBuffer and close first push the writer's buffered characters through that body.
 */
package com.ralsalor.core.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A response whose body is gzip-compressed when its predicate says so, asked when the body is
 * first written. close() finishes the body.
 */
public class GZipResponseWrapper extends HttpServletResponseWrapper {

	/** Decides whether a response is compressed. */
	public interface ShouldCompressResponsePredicat {
		boolean shouldCompress();
	}

	private final ShouldCompressResponsePredicat predicate;
	private OutputStream body;
	private ServletOutputStream stream;
	private PrintWriter writer;

	public GZipResponseWrapper(HttpServletResponse response, ShouldCompressResponsePredicat predicate) {
		super(response);
		this.predicate = predicate;
	}

	private OutputStream body() throws IOException {
		if (body == null) {
			if (predicate.shouldCompress()) {
				// The header must be set before the first byte reaches the real stream, since
				// headers can't change once the response is committed.
				setHeader("Content-Encoding", "gzip");
				body = new GZIPOutputStream(getResponse().getOutputStream());
			} else {
				body = getResponse().getOutputStream();
			}
		}
		return body;
	}

	/**
	 * A declared length would count the uncompressed bytes, so it is dropped.
	 */
	@Override
	public void setContentLength(int length) {
		// the compressed length differs; the container counts it
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		if (stream == null) {
			stream = new ServletOutputStream() {
				public void write(int b) throws IOException {
					body().write(b);
				}

				public void write(byte[] b, int off, int len) throws IOException {
					body().write(b, off, len);
				}

				// Writes block, so the stream always reports ready and ignores a write listener.
				public boolean isReady() {
					return true;
				}

				public void setWriteListener(WriteListener listener) {
				}
			};
		}
		return stream;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if (writer == null) {
			// The writer encodes with the response's character encoding on top of getOutputStream,
			// so text also passes through body().
			writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
		}
		return writer;
	}

	@Override
	public void flushBuffer() throws IOException {
		if (writer != null) {
			writer.flush();
		}
		if (body != null) {
			body.flush();
		}
		super.flushBuffer();
	}

	/** Writes out what is buffered and ends the compressed body. */
	public void close() throws IOException {
		if (writer != null) {
			writer.flush();
		}
		// finish writes the gzip trailer without closing the container's stream; an uncompressed
		// body needs nothing here.
		if (body instanceof GZIPOutputStream) {
			((GZIPOutputStream) body).finish();
		}
	}
}
