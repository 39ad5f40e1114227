/*
 * Base for JAXB-backed XML parsers. A subclass supplies the JAXB context, the schema sources and a
 * model check, and parse reads XML from a ReaderFactory into a model of type T, collecting
 * problems in a Status instead of throwing them. With validation on, the input is read twice, once
 * for schema validation and once for unmarshalling, so the factory must hand out a fresh reader on
 * each call. Unmarshalling runs only when the schema step recorded no error, and validateModel
 * runs only after a successful unmarshal. marshall works the other way, writing an object as
 * formatted XML under a chosen root element name.
 */
package com.ibm.pushworks.server.notification.sms;

import com.ibm.pushworks.server.common.ReaderFactory;
import com.ibm.pushworks.server.common.Status;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.io.IOUtils;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public abstract class AbstractParser<T> {
	/**
	 * Assigned only by a successful unmarshal, so after a failed parse it keeps its earlier value,
	 * null if none.
	 */
	private T model;


	public Status parse(ReaderFactory readerFactory) {
		return parse(readerFactory, false);
	}

	public Status parse(ReaderFactory readerFactory, boolean validate) {
		// Starts as SUCCESS; the schema error handler and the catch blocks add child statuses, and
		// isError then decides whether unmarshalling goes ahead.
		final Status status = new Status(Status.Severity.SUCCESS);
		try {
			if (validate) {
				Reader validateReader = null;
				try {
					validateReader = readerFactory.getReader();
					validateBySchema(validateReader, status);
				} finally {
					// Each reader is closed in its own finally, so the schema pass's reader is
					// closed before the second reader is requested.
					IOUtils.closeQuietly(validateReader);
				}
			}

			if (!status.isError()) {
				Reader reader = null;
				try {
					final JAXBContext context = createJAXBContext();
					final Unmarshaller unmarshaller = context.createUnmarshaller();
					reader = readerFactory.getReader();
					// DTDs and external entities are not resolved from the input
					final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
					inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
					inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
					final XMLStreamReader source;
					try {
						source = inputFactory.createXMLStreamReader(reader);
					} catch (XMLStreamException e) {
						// Wrapping as JAXBException sends stream setup failures to the same status
						// handling as unmarshal errors.
						throw new JAXBException(e);
					}
					// The result is cast to JAXBElement and unwrapped with getValue, so the model
					// holds the element's content, not the wrapper.
					final JAXBElement<T> element = (JAXBElement<T>) unmarshaller.unmarshal(source);
					model = element.getValue();
					if (validate) {
						validateModel(status);
					}
				} catch (JAXBException e) {
					status.add(Status.createStatus(e));
				} finally {
					IOUtils.closeQuietly(reader);
				}
			}
		} catch (IOException e) {
			status.add(Status.createStatus(e));
		}

		return status;
	}

	private void validateBySchema(final Reader reader, final Status status) {
		try {
			final SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			final StreamSource[] schemaSources = getSchemaSources();
			final Schema schema = sf.newSchema(schemaSources);
			final Validator validator = schema.newValidator();
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			validator.setErrorHandler(new SchemaValidationErrorHandler(status));

			final StreamSource source = new StreamSource(reader);
			validator.validate(source);
		} catch (SAXException e) {
			status.add(Status.createStatus(e));
		} catch (IOException e) {
			status.add(Status.createStatus(e));
		}
	}

	public T getModel() {
		return model;
	}

	protected abstract JAXBContext createJAXBContext() throws JAXBException;

	protected abstract StreamSource[] getSchemaSources();

	protected abstract void validateModel(Status status);

	/**
	 * Records errors and fatal errors as error statuses and warnings with WARNING severity; none
	 * of the methods rethrows, so every problem reported to the handler ends up in the status
	 * instead of as an exception.
	 */
	private static class SchemaValidationErrorHandler implements ErrorHandler {
		private final Status status;

		private SchemaValidationErrorHandler(Status status) {
			this.status = status;
		}

		@Override
		public void error(SAXParseException e) throws SAXException {
			status.add(Status.createStatus(e));
		}

		@Override
		public void fatalError(SAXParseException e) throws SAXException {
			status.add(Status.createStatus(e));
		}

		@Override
		public void warning(SAXParseException e) throws SAXException {
			status.add(Status.createStatus(Status.Severity.WARNING, e));
		}

	}
	
	  /**
     * Marshals our java representation to XML.
     */
    public String marshall(T obj, String rootElementName) throws JAXBException {
        final JAXBContext context = createJAXBContext();
        final Marshaller marshaller = context.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        final StringWriter writer = new StringWriter();
        // Wrapping the object in a JAXBElement with an unqualified QName and its runtime class
        // lets it be marshalled under the given root name even when its class has no root element
        // annotation.
        marshaller.marshal(new JAXBElement(new QName(rootElementName), obj.getClass(), obj), writer);
        return writer.toString();
    }

}
