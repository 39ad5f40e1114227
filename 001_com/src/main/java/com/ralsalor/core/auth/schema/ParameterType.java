package com.ralsalor.core.auth.schema;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * An option of a realm or login module; its value is the value attribute or else the element's
 * text.
 */
public class ParameterType {

	@XmlAttribute(required = true)
	protected String name;
	@XmlAttribute
	protected String value;
	@XmlValue
	protected String content;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getContent() {
		return content;
	}
}
