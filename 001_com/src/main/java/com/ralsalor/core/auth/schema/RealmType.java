/*
 * JAXB type of one realm element. Name, alias and loginModule come from attributes; className,
 * onLoginUrl and the options come from child elements in that propOrder.
 */
package com.ralsalor.core.auth.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A realm: its authenticator class and options, and the login module it uses.
 */
@XmlType(propOrder = { "className", "onLoginUrl", "parameter" })
public class RealmType {

	@XmlAttribute(required = true)
	protected String name;
	@XmlAttribute
	protected String alias;
	// Required by the binding, so every realm names the login module it uses.
	@XmlAttribute(required = true)
	protected String loginModule;
	@XmlElement(required = true)
	protected String className;
	// Optional child element; null when the realm gives no URL.
	protected String onLoginUrl;
	protected List<ParameterType> parameter = new ArrayList<ParameterType>();

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public String getLoginModule() {
		return loginModule;
	}

	public String getClassName() {
		return className;
	}

	public String getOnLoginUrl() {
		return onLoginUrl;
	}

	public List<ParameterType> getParameter() {
		return parameter;
	}
}
