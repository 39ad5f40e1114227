package com.ralsalor.integration.parser;

import com.ralsalor.common.status.Status;
import com.ralsalor.common.xml.StringReaderFactory;

import java.io.IOException;
import java.io.Reader;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.JAXBIntrospector;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.io.IOUtils;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reads an adapter descriptor into its schema classes: it validates the text against the
 * descriptor's XML schemas, then unmarshals it, then lets the subclass check the model. Every
 * problem goes into the returned status instead of being thrown. DTDs and external entities are
 * not read.
 */
abstract class AbstractAdapterTypeParser<T> {

	private final String[] schemaResources;
	private T model;

	/**
	 * The schemas are class path resources, a schema before those that build on it.
	 */
	AbstractAdapterTypeParser(String... schemaResources) {
		this.schemaResources = schemaResources;
	}

	/**
	 * Without validation the text is only unmarshalled, and the model is not checked.
	 */
	public Status parse(StringReaderFactory readerFactory, boolean validate) {
		Status status = Status.createStatus(Status.Severity.SUCCESS);
		Reader reader = null;
		try {
			if (validate) {
				reader = readerFactory.getReader();
				validateBySchema(reader, status);
				IOUtils.closeQuietly(reader);
			}
			if (!status.isError()) {
				reader = readerFactory.getReader();
				XMLInputFactory inputFactory = XMLInputFactory.newInstance();
				inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
				inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
				Object root = createJAXBContext().createUnmarshaller().unmarshal(inputFactory.createXMLStreamReader(reader));
				@SuppressWarnings("unchecked")
				T value = (T) JAXBIntrospector.getValue(root);
				model = value;
				if (validate) {
					validateModel(status);
				}
			}
		} catch (JAXBException e) {
			status.add(Status.createStatus(e.getLinkedException() != null ? e.getLinkedException() : e));
		} catch (XMLStreamException e) {
			status.add(Status.createStatus(e));
		} catch (IOException e) {
			status.add(Status.createStatus(e));
		} finally {
			IOUtils.closeQuietly(reader);
		}
		return status;
	}

	private void validateBySchema(Reader reader, final Status status) throws IOException {
		StreamSource[] schemas = new StreamSource[schemaResources.length];
		for (int i = 0; i < schemas.length; i++) {
			schemas[i] = new StreamSource(getClass().getResource(schemaResources[i]).toExternalForm());
		}
		try {
			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			Validator validator = factory.newSchema(schemas).newValidator();
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			validator.setErrorHandler(new ErrorHandler() {
				public void warning(SAXParseException e) {
					status.add(Status.createStatus(Status.Severity.WARNING, e));
				}

				public void error(SAXParseException e) {
					status.add(Status.createStatus(Status.Severity.ERROR, "schema", "Line " + e.getLineNumber() + ": " + e.getMessage()));
				}

				public void fatalError(SAXParseException e) {
					error(e);
				}
			});
			validator.validate(new StreamSource(reader));
		} catch (SAXException e) {
			status.add(Status.createStatus(e));
		}
	}

	public T getModel() {
		return model;
	}

	protected abstract JAXBContext createJAXBContext() throws JAXBException;

	/**
	 * Adds what is wrong with the model to the status.
	 */
	protected abstract void validateModel(Status status);
}
