/*
 * Builds small XML status elements as text and renders a finished XML string through an XSL
 * stylesheet. Callers append elements into a StringBuilder with appendElement, then pass that
 * builder to formatOutput, which parses its whole content as one document. Timestamps in every
 * element come from one formatter shared by all threads.
 */
package com.ralsalor.common.vitality;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;

public class VitalityUtils {

	public static final String OK = "ok";
	public static final String ERROR = "error";
	public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	
	//elements
	public static final String SERVER = "server";
	public static final String XML_ROOT_ELEMENT = "vitality";

	public static final String SERVER_IS_RUNNING = "Server is running";
	public static final String ADAPTER = "adapter";
	public static final String APPLICATION = "application";
	public static final String PSERVER = "pserver";
	public static final String BUILD_VERSION = "build";
	
	/**
	 * Shared by all callers, and SimpleDateFormat keeps mutable state, so every use goes through
	 * the synchronized timeAsString; the trailing Z prints the offset of the JVM default time
	 * zone, such as +0100.
	 */
	private static final SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	
	private VitalityUtils() {}
	
	private static synchronized String timeAsString(final long millis) {
		return VitalityUtils.timeFormatter.format(new Date(millis));
	}
	
	/**
	 * Builds a new factory and compiles the stylesheet again on each call, then runs it over the
	 * builder's current text; a bad stylesheet or malformed XML surfaces as TransformerException.
	 */
	public static String formatOutput(final StringBuilder xml, final InputStream xsl) throws TransformerException {
		final Source xslSource = new StreamSource(xsl);

		final Source xmlSource = 
			new SAXSource(new InputSource(new StringReader(xml.toString())));

		// Generate the transformer.
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer;

		transformer = factory.newTransformer(xslSource);

		// Perform the transformation, collecting the output in a string.
		final StringWriter out = new StringWriter();
		transformer.transform(xmlSource, new StreamResult(out));
		return out.getBuffer().toString();
	}
	
	public static StringBuilder appendElement(final StringBuilder buf, 
			final String elementName, final String name, final String status, final String description, long time) {
		// Writes the time twice, as formatted text and as raw milliseconds, and appends name,
		// status and description unescaped, so they must already be valid inside single-quoted
		// attributes and element content; elementName adapter, name a, status ok gives <adapter
		// name='a' status='ok' timeString='…'
		// timeMillis='…'><description>…</description></adapter>.
		return buf.append("<").append(elementName).append(" name='").append(name).append("' ")
		.append("status='").append(status).append("' ")
		.append("timeString='").append(timeAsString(time)).append("' ")
		.append("timeMillis='").append(time).append("'>")
		.append("<description>").append(description).append("</description>")
		.append("</").append(elementName).append(">");
	}
	
}
