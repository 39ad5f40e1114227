package com.ralsalor.integration.parser;

import com.ralsalor.adapters.notp.schema.AdapterType;
import com.ralsalor.adapters.notp.schema.JavaScriptProcedure;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.JAXBIntrospector;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A parsed adapter descriptor in the form of the current schema. A descriptor of the older (TP)
 * schema is turned into that form: the two differ only in their namespaces.
 */
public class AdapterTypeWrapper {

	private static final String TP_NAMESPACE = "http://www.ralsalor.com/integration";
	private static final String CURRENT_NAMESPACE = "http://www.ralsalor.com/adapters";

	private final AdapterType adapterType;

	public AdapterTypeWrapper(AdapterType adapterType) {
		this.adapterType = adapterType;
	}

	public AdapterTypeWrapper(com.ralsalor.integration.schema.AdapterType adapterType) {
		this(toCurrentSchema(adapterType));
	}

	/**
	 * True when the root element of the descriptor is in the older (TP) schema's namespace. DTDs
	 * are not read.
	 */
	public static boolean isSchemaWithTP(InputStream xml) throws XMLStreamException {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		XMLStreamReader reader = factory.createXMLStreamReader(xml);
		try {
			while (reader.hasNext()) {
				if (reader.next() == XMLStreamConstants.START_ELEMENT) {
					return TP_NAMESPACE.equals(reader.getNamespaceURI());
				}
			}
			return false;
		} finally {
			reader.close();
		}
	}

	private static AdapterType toCurrentSchema(com.ralsalor.integration.schema.AdapterType tpAdapterType) {
		try {
			StringWriter xml = new StringWriter();
			JAXBContext.newInstance("com.ralsalor.integration.schema").createMarshaller()
					.marshal(new com.ralsalor.integration.schema.ObjectFactory().createAdapter(tpAdapterType), xml);
			String current = xml.toString().replace('"' + TP_NAMESPACE, '"' + CURRENT_NAMESPACE);
			Object root = JAXBContext.newInstance("com.ralsalor.adapters.notp.schema").createUnmarshaller().unmarshal(new StringReader(current));
			return (AdapterType) JAXBIntrospector.getValue(root);
		} catch (JAXBException e) {
			throw new AdapterParserException("The adapter descriptor could not be read in the current schema", e);
		}
	}

	/**
	 * The method's name is kept as its callers spell it.
	 */
	public AdapterType getAdaperType() {
		return adapterType;
	}

	/**
	 * The request timeout of the named procedure in seconds, or null when it sets none.
	 */
	public BigInteger getProcedureTimeout(String procedureName) {
		for (JavaScriptProcedure procedure : adapterType.getProcedure()) {
			if (procedure.getName().equals(procedureName)) {
				return procedure.getRequestTimeoutInSeconds();
			}
		}
		return null;
	}
}
