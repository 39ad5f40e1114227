/*
 * Decompresses a gzip-encoded form request once, in the constructor, and answers parameter, header
 * and body calls from that copy. For any other encoding, body and parameters stay null, and every
 * override falls through to the wrapped request. A non-null body also makes getHeader hide
 * Content-Encoding, so later readers don't try to unzip the already plain bytes.
 */
package com.ralsalor.core.auth.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;

/**
 * A request whose form body the client sent gzip-compressed (Content-Encoding: gzip): the body
 * is read uncompressed, and its parameters join those of the query string. Any other request is
 * passed through unchanged.
 */
public class WLCompressedRequestWrapper extends HttpServletRequestWrapper {

	/**
	 * Uncompressed body bytes; null unless the request carried a gzip Content-Encoding.
	 */
	private byte[] body;
	private Map<String, String[]> parameters;

	public WLCompressedRequestWrapper(HttpServletRequest request) throws IOException {
		super(request);
		String encoding = request.getHeader("Content-Encoding");
		// Matched case-insensitively and as a substring, so "x-gzip" or "gzip, deflate" also
		// qualify.
		if (encoding != null && encoding.toLowerCase().contains("gzip")) {
			// The wrapped input stream is consumed here, so afterwards only body can supply the
			// request content.
			try (GZIPInputStream gzip = new GZIPInputStream(request.getInputStream())) {
				body = IOUtils.toByteArray(gzip);
			}
			String charset = request.getCharacterEncoding() == null ? "UTF-8" : request.getCharacterEncoding();
			Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
			// The query string is parsed before the body, so a name in both keeps the query value
			// first: "?a=1" with body "a=2" gives getParameter("a") = "1" and
			// getParameterValues("a") = ["1", "2"].
			addParameters(values, request.getQueryString(), charset);
			addParameters(values, new String(body, charset), charset);
			parameters = new LinkedHashMap<String, String[]>();
			for (Map.Entry<String, List<String>> entry : values.entrySet())
				parameters.put(entry.getKey(), entry.getValue().toArray(new String[0]));
		}
	}

	/**
	 * Splits on '&' and then on the first '=', so "flag&x=a%20b=c" adds flag = "" and x = "a b=c";
	 * URLDecoder also turns '+' into a space and throws IllegalArgumentException on a malformed %
	 * escape.
	 */
	private static void addParameters(Map<String, List<String>> values, String form, String charset) throws IOException {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset);
			List<String> list = values.get(name);
			if (list == null) {
				list = new ArrayList<String>();
				values.put(name, list);
			}
			list.add(value);
		}
	}

	@Override
	public String getParameter(String name) {
		if (parameters == null)
			return super.getParameter(name);
		String[] values = parameters.get(name);
		// No array is empty, because each list is created only when its first value is added.
		return values == null ? null : values[0];
	}

	@Override
	public String[] getParameterValues(String name) {
		return parameters == null ? super.getParameterValues(name) : parameters.get(name);
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return parameters == null ? super.getParameterMap() : Collections.unmodifiableMap(parameters);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return parameters == null ? super.getParameterNames() : Collections.enumeration(parameters.keySet());
	}

	@Override
	public String getHeader(String name) {
		if (body != null && "Content-Encoding".equalsIgnoreCase(name))
			return null;
		return super.getHeader(name);
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		if (body == null)
			return super.getInputStream();
		final ByteArrayInputStream in = new ByteArrayInputStream(body);
		// Each call wraps a fresh stream over the same bytes, so the body can be read again from
		// its start.
		return new ServletInputStream() {
			@Override
			public int read() {
				return in.read();
			}

			@Override
			public boolean isFinished() {
				return in.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener listener) {
				throw new UnsupportedOperationException();
			}
		};
	}
}
