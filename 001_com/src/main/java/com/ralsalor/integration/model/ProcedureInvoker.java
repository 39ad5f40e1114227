package com.ralsalor.integration.model;

import com.ralsalor.adapters.http.HttpMessageExtractor;
import com.ralsalor.common.js.util.JSUtils;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.integration.mapping.Extractor;
import com.ralsalor.integration.mapping.XMLDataProcessor;
import com.ralsalor.integration.services.api.AdapterManager;
import com.ralsalor.server.integration.api.InvocationDebugInfo;
import com.ralsalor.server.integration.api.InvocationResult;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.mozilla.javascript.Scriptable;

/**
 * Does the backend work of a procedure: each connection type has its own invoker. An invoker
 * made to include raw data also hands back, for a test call, the XML that the backend answered
 * and the XSL that transformed it.
 */
public abstract class ProcedureInvoker {

	private static final String TRANSFORMATION = "transformation";
	private static final String XSL_FILE = "xslFile";

	private final boolean includeRawData;

	protected ProcedureInvoker() {
		this(false);
	}

	protected ProcedureInvoker(boolean includeRawData) {
		this.includeRawData = includeRawData;
	}

	/**
	 * The parameters are the procedure's arguments as a script array, and the connection is the
	 * one that the adapter's connection manager opened for this call.
	 */
	public abstract InvocationResult invoke(Scriptable parameters, Object connection);

	/**
	 * The entry point that a procedure calls; an invoker that prepares the call in its own way
	 * overrides it.
	 */
	public InvocationResult invokeProcedure(Scriptable parameters, Object connection) {
		return invoke(parameters, connection);
	}

	/**
	 * Turns an XML answer into the result through the adapter's extractor (HTTP's by default),
	 * and through the XSL file that the call's options name under transformation.xslFile, or by
	 * the default mapping of XML to objects when none is named.
	 */
	protected InvocationResult processXMLData(Object payload) {
		Procedure procedure = Procedure.getCurrentProcedure();
		Adapter adapter = procedure.getAdapter();
		String xslFile = getXslFileName(procedure.getOptions());
		String xsl = null;
		if (xslFile != null) {
			xsl = findFile(adapter.getFiles(), xslFile);
			if (xsl == null) {
				throw new RuntimeException("The XSL file '" + xslFile + "' is not in adapter " + adapter.getName());
			}
		}
		String rawXml = null;
		if (includeRawData && payload instanceof Object[] && ((Object[]) payload)[0] instanceof Reader) {
			Object[] items = ((Object[]) payload).clone();
			try {
				rawXml = IOUtils.toString((Reader) items[0]);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			items[0] = new StringReader(rawXml);
			payload = items;
		}
		Extractor extractor = ((AdapterManager) RssBrokerUtils.getBeanFactory().getBean(AdapterManager.BEAN_ID)).getExtractor(adapter);
		InvocationResult result = new XMLDataProcessor(xsl, extractor != null ? extractor : new HttpMessageExtractor()).receivePayload(payload);
		if (includeRawData) {
			result.setDebugInfo(new InvocationDebugInfo(rawXml, xslFile, xsl));
		}
		return result;
	}

	private static String getXslFileName(Scriptable options) {
		Object first = options == null ? null : options.get(0, options);
		if (!(first instanceof Scriptable)) {
			return null;
		}
		Object transformation = JSUtils.getValue((Scriptable) first, TRANSFORMATION, false);
		return transformation instanceof Scriptable ? (String) JSUtils.getValue((Scriptable) transformation, XSL_FILE, false) : null;
	}

	/**
	 * The file under its name, or under a folder of the archive.
	 */
	private static String findFile(Map<String, String> files, String name) {
		if (files == null) {
			return null;
		}
		if (files.containsKey(name)) {
			return files.get(name);
		}
		for (Map.Entry<String, String> file : files.entrySet()) {
			if (file.getKey().endsWith("/" + name)) {
				return file.getValue();
			}
		}
		return null;
	}
}
