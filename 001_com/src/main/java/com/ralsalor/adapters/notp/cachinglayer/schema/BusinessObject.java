package com.ralsalor.adapters.notp.cachinglayer.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A business object of the caching layer service: its collection, the operations allowed on it ("true" or
 * "false" each) and the name of its cache group.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BusinessObject")
public class BusinessObject {

	@XmlElement(name = "name", required = true)
	private String name;

	@XmlElement(name = "collectionName", required = true)
	private String collectionName;

	@XmlElement(name = "allowedOperations", required = true)
	private AllowedOperations allowedOperations;

	@XmlElement(name = "cgName")
	private String cgName;

	public String getName() {
		return name;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public AllowedOperations getAllowedOperations() {
		return allowedOperations;
	}

	public String getCgName() {
		return cgName;
	}
}
