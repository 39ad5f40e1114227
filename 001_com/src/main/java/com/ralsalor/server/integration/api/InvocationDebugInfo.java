package com.ralsalor.server.integration.api;

/**
 * What a backend test call shows beside its result: the raw XML that the backend answered, and
 * the XSL file name and content that transformed it.
 */
public class InvocationDebugInfo {

	private final String rawXml;
	private final String xslFileName;
	private final String xslContent;

	public InvocationDebugInfo(String rawXml, String xslFileName, String xslContent) {
		this.rawXml = rawXml;
		this.xslFileName = xslFileName;
		this.xslContent = xslContent;
	}

	public String getRawXml() {
		return rawXml;
	}

	public String getXslFileName() {
		return xslFileName;
	}

	public String getXslContent() {
		return xslContent;
	}
}
