/*
 * Turns a backend payload into InvocationResult data. The extractor supplies an XML Source. With
 * no XSL, an identity transform feeds it as SAX events into a JSObjectParser. Otherwise the XSL
 * produces JSON text, which is then parsed. Each top-level property of the resulting object is
 * copied into the result. receivePayload drives these steps through the shared fields xmlSource
 * and invocationResult and stops once the result reports failure. Transformers are cached per
 * thread, and compiled XSL Templates per adapter of the current procedure.
 */
package com.ralsalor.integration.mapping;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.js.type.JSObject;
import com.ralsalor.common.js.util.JSObjectConverter;
import com.ralsalor.common.js.util.JSUtils;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.integration.model.JSObjectParser;
import com.ralsalor.integration.model.Procedure;
import com.ralsalor.server.integration.api.InvocationResult;
import com.ralsalor.server.integration.mapping.EscapeFilterBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.collections4.map.LRUMap;
import org.mozilla.javascript.Scriptable;

public class XMLDataProcessor {

	protected static String DEFAULT_TRANSFORMER_FACTORY = "org.apache.xalan.processor.TransformerFactoryImpl";
	private static final String JVM_TRANSFORMER_FACTORY_KEY = "javax.xml.transform.TransformerFactory";

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(XMLDataProcessor.class, RalsalorLogger.MessagesBundles.CORE);

	protected InvocationResult invocationResult;
	protected Source xmlSource;
	/**
	 * Transformers are not thread-safe, so each thread keeps an LRU cache of up to 40, keyed by
	 * XSL text. The null key holds the identity transformer.
	 */
	private static ThreadLocal<LRUMap> transformerPool = new ThreadLocal<LRUMap>();
	private static final int TRANSFORMER_POOL_SIZE = 40;
	
	protected final String xslFileContent;
	private final Extractor extractor;

	protected static final TransformerFactory transformerFactory = createTransformerFactory();

	/**
	 * An explicitly set system property is honoured by the standard lookup. Otherwise Xalan is
	 * requested by class name, and any Throwable, such as that class being absent, drops to the
	 * standard lookup.
	 */
	protected static TransformerFactory createTransformerFactory() {
		if (System.getProperty(JVM_TRANSFORMER_FACTORY_KEY) != null) {
			return TransformerFactory.newInstance();
		} else {
			try {
				return TransformerFactory.newInstance(DEFAULT_TRANSFORMER_FACTORY, null);
			} catch (Throwable e) { // fall back to the JVM default factory
				return TransformerFactory.newInstance();
			}
		}
	}

	public XMLDataProcessor(String xslFileContent, Extractor extractor) {
		this.xslFileContent = xslFileContent;
		this.extractor = extractor;
		invocationResult = new InvocationResult();
	}

	/**
	 * Steps record failures on invocationResult instead of throwing, so it is checked after
	 * extraction and after the XSL run. Further calls on one instance keep adding to the same
	 * result object.
	 */
	public InvocationResult receivePayload(Object payload) {
		getPayloadAsXml(payload);

		if (!invocationResult.isSuccess())
			return invocationResult;

		if (xslFileContent == null) {
			buildInvocationResultWithDefaultTransformation();
		} else {
			String jsonStr = getTransformationResult(xslFileContent);
			if (!invocationResult.isSuccess())
				return invocationResult;
			buildInvocationResultWithJSON(jsonStr);
		}
		return invocationResult;
	}

	/**
	 * The stylesheet must emit a JSON object. A parse failure is recorded on the result with an
	 * extra message rather than propagated.
	 */
	private void buildInvocationResultWithJSON(String jsonStr) {
		final String MN = "buildInvocationResultWithJSON";
		try {
			JSONObject json = JSONObject.parse(jsonStr);
			logger.debug(MN, "\n" + json.serialize(true));
			Scriptable root = JSObjectConverter.jsonToScriptable(json);
			putTransformationJSON(root);
		} catch (IOException e) {
			logger.error(e, MN, Messages.logger.jsonParseException);
			invocationResult.updateFromException(e);
			invocationResult.addErrorMessage("The returned InvocationResult must be a valid JSON Object.");
		}
	}

	/**
	 * Returns null after recording the error; receivePayload checks isSuccess before using the
	 * text. A current procedure must be set for the error message.
	 */
	private String getTransformationResult(String xsl) throws TransformerFactoryConfigurationError {
		StringWriter out = null;
		final String MN = "getTransformationResult";
		try {
			Transformer transformer = getTransformer(xsl);
			out = new StringWriter();
			transformer.transform(xmlSource, new StreamResult(out));
		} catch (TransformerException e) {
			logger.error(e, MN, Messages.logger.xmlParseException);
			invocationResult.updateFromException(e);
			invocationResult.addErrorMessage("Failed to parse the payload from backend (procedure: " + Procedure.getCurrentProcedure().getName() + ") with transformation \n " + xsl);
			return null;
		}
		return out.getBuffer().toString();
	}

	/**
	 * No escaping filter applies on this path. The parser's JSObject supplies the result data
	 * directly.
	 */
	private void buildInvocationResultWithDefaultTransformation() {
		final String MN = "buildInvocationResultWithDefaultTransformation";
		try {
			Transformer transformer = getTransformer(null);
			JSObjectParser handler = new JSObjectParser();
			transformer.transform(xmlSource, new SAXResult(handler));
			JSObject root = handler.getRes();
			putTransformationJSON(root);
		} catch (TransformerException e) {
			logger.error(e, MN, Messages.logger.xmlParseException);
			invocationResult.updateFromException(e);
			invocationResult.addErrorMessage("Failed to parse the payload from backend (procedure: " + Procedure.getCurrentProcedure().getName() + ")");
		}
	}

	protected void getPayloadAsXml(Object payload) {
		xmlSource = getXmlFromExtractor(payload, extractor);
	}

	protected Source getXmlFromExtractor(Object payload, Extractor extractor) {
		if (xslFileContent == null) {
			// no transformation is required so no escaping is done.
			return extractor.getXmlSource(payload);
		}
		return extractor.getXmlSource(payload, new EscapeFilterBuilder());
	}

	/**
	 * Ids are cast to String, so root must carry only named properties. For example, {"items":
	 * [...], "count": 2} adds data entries items and count.
	 */
	protected void putTransformationJSON(Scriptable root) {
		for (Object id: root.getIds()) {
			String name = (String)id;
			invocationResult.putData(name, JSUtils.getValue(root, name, false));
		}
	}

	/**
	 * On a miss, the null key yields the factory's identity transformer, and XSL text yields one
	 * built from Templates. Each thread thus gets its own transformer while the compiled
	 * stylesheet is shared.
	 */
	private Transformer getTransformer(String xsl) throws TransformerConfigurationException {
		LRUMap pool = transformerPool.get();
		if (pool == null) {
			pool = new LRUMap(TRANSFORMER_POOL_SIZE);
			transformerPool.set(pool);
		}

		Transformer transformer = (Transformer)pool.get(xsl);
		if (transformer == null) {
			logger.debug("XMLDataProcessor", "TransformerFactory implementation is " + transformerFactory.getClass());
			if (xsl == null) {
				transformer = transformerFactory.newTransformer();
			} else {
				Templates templates = getXmlTransformerTemplates(xsl, transformerFactory);
				transformer = templates.newTransformer();
			}
			logger.debug("getTransformer", "Created new transformer: " + (transformer.getClass()));
			pool.put(xsl, transformer);
		}

		return transformer;
	}

	/**
	 * Templates are looked up on the current procedure's adapter by XSL text and stored there
	 * after the first compile, so a procedure must be current on this thread. Unlike a
	 * Transformer, a Templates object can be shared across threads.
	 */
	private Templates getXmlTransformerTemplates(String xsl, TransformerFactory transformerFactory) throws TransformerConfigurationException {
		Templates templates = Procedure.getCurrentProcedure().getAdapter().getTemplates(xsl);
		if (templates == null) {
			StreamSource xslStream = new StreamSource(new StringReader(xsl));
			templates = transformerFactory.newTemplates(xslStream);
			Procedure.getCurrentProcedure().getAdapter().setTemplates(xsl, templates);
		}
		return templates;
	}

}
