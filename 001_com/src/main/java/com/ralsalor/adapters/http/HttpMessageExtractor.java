package com.ralsalor.adapters.http;

import com.ralsalor.integration.mapping.Extractor;
import com.ralsalor.server.integration.mapping.FilterBuilder;

import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Reads the XML body of an HTTP answer. The payload is the body's Reader, alone or as the first
 * item of an array that HTTP passes with the content type; a String is read as the body's text.
 * External entities and DTDs are not loaded.
 */
public class HttpMessageExtractor implements Extractor {

	@Override
	public Source getXmlSource(Object payload) {
		return getXmlSource(payload, null);
	}

	@Override
	public Source getXmlSource(Object payload, FilterBuilder filterBuilder) {
		Object body = payload instanceof Object[] ? ((Object[]) payload)[0] : payload;
		Reader reader = body instanceof Reader ? (Reader) body : new StringReader(String.valueOf(body));
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			XMLReader xmlReader = factory.newSAXParser().getXMLReader();
			if (filterBuilder != null) {
				xmlReader = filterBuilder.buildFilter(xmlReader);
			}
			return new SAXSource(xmlReader, new InputSource(reader));
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}
	}
}
