/*
 * JAXB type of one realm entry inside a custom security test.
 */
package com.ralsalor.core.auth.schema;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * One realm of a custom security test.
 */
public class TestType {

	@XmlAttribute(required = true)
	protected String realm;
	/**
	 * These attributes are boxed, so an absent one reads as null, and unboxing that result
	 * directly would throw NullPointerException.
	 */
	@XmlAttribute
	protected Boolean isInternalUserID;
	@XmlAttribute
	protected Boolean isInternalDeviceID;
	@XmlAttribute
	protected Short step;
	@XmlAttribute
	protected DirectUpdateModeType mode;

	public String getRealm() {
		return realm;
	}

	public Boolean isIsInternalUserID() {
		return isInternalUserID;
	}

	public Boolean isIsInternalDeviceID() {
		return isInternalDeviceID;
	}

	public Short getStep() {
		return step;
	}

	public DirectUpdateModeType getMode() {
		return mode;
	}
}
