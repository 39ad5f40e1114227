package com.ralsalor.server.dev;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.XMLConstants;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * The handler for the <code>DevRequestHandler</code><br>
 * Handles requests with the Request ID equals to: server/dev/xslt. Transforms the 'xml' parameter
 * with the stylesheet of the 'xsl' parameter and answers the result as text, as the procedure
 * invocation page runs an adapter's transformation locally.
 */
public class XSLTHandler implements DevRequestHandler {

	private static final String XML = "xml";
	private static final String XSL = "xsl";

	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		request.setCharacterEncoding("UTF-8");
		String xml = request.getParameter(XML);
		String xsl = request.getParameter(XSL);
		if (xml == null || xsl == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Parameters '" + XML + "' and '" + XSL + "' are required");
			return;
		}
		StringWriter out = new StringWriter();
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			factory.newTransformer(new StreamSource(new StringReader(xsl)))
					.transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
		} catch (TransformerException e) {
			throw new ServletException("XSL transformation failed: " + e.getMessageAndLocation(), e);
		}
		response.setContentType("text/plain; charset=UTF-8");
		response.getWriter().write(out.toString());
	}
}
