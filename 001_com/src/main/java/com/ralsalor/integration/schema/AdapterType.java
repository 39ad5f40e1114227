/*
 * Holds the older descriptor's root content as JAXB binds it. The fields are read and written
 * directly, as attributes or child elements per their annotations, and the class offers only
 * getters.
 */
package com.ralsalor.integration.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An adapter as its older (TP) descriptor declares it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdapterType")
public class AdapterType {

	@XmlAttribute(name = "name", required = true)
	private String name;

	@XmlAttribute(name = "platformVersion")
	private String platformVersion;

	@XmlElement(name = "description")
	private String description;

	@XmlElement(name = "JAXRSApplicationClass")
	private String JAXRSApplicationClass;

	@XmlElement(name = "connectivity", required = true)
	private ConnectivityType connectivity;

	/**
	 * A repeated element; when absent from the XML, the field stays null until the getter below is
	 * called.
	 */
	@XmlElement(name = "procedure")
	private List<JavaScriptProcedure> procedure;

	public String getName() {
		return name;
	}

	public String getPlatformVersion() {
		return platformVersion;
	}

	public String getDescription() {
		return description;
	}

	public String getJAXRSApplicationClass() {
		return JAXRSApplicationClass;
	}

	public ConnectivityType getConnectivity() {
		return connectivity;
	}

	/**
	 * Created empty on first call, so callers can iterate or add without a null check; the live
	 * list is returned, so additions reach what a marshaller writes.
	 */
	public List<JavaScriptProcedure> getProcedure() {
		if (procedure == null) {
			procedure = new ArrayList<JavaScriptProcedure>();
		}
		return procedure;
	}
}
