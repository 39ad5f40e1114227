/*
 * Holds the five operation flags of a business object, one element each, as they appear in the
 * descriptor.
 */
package com.ralsalor.adapters.notp.cachinglayer.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The operations allowed on a business object, each "true" or "false".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AllowedOperations")
public class AllowedOperations {

	/**
	 * The flags stay strings and are not parsed here. No default is applied, so a missing element
	 * leaves its getter returning null.
	 */
	@XmlElement(name = "create", required = true)
	private String create;

	@XmlElement(name = "update", required = true)
	private String update;

	@XmlElement(name = "delete", required = true)
	private String delete;

	@XmlElement(name = "getSingle", required = true)
	private String getSingle;

	@XmlElement(name = "getSet", required = true)
	private String getSet;

	public String getCreate() {
		return create;
	}

	public String getUpdate() {
		return update;
	}

	public String getDelete() {
		return delete;
	}

	public String getGetSingle() {
		return getSingle;
	}

	public String getGetSet() {
		return getSet;
	}
}
