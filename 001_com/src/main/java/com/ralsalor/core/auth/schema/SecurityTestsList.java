/*
 * JAXB wrapper holding the three kinds of security test in one list.
 */
package com.ralsalor.core.auth.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

public class SecurityTestsList {

	/**
	 * The element name picks the subclass: mobileSecurityTest gives MobileSecurityTestType,
	 * webSecurityTest gives WebSecurityTestType, and customSecurityTest gives
	 * CustomSecurityTestType.
	 */
	@XmlElements({ @XmlElement(name = "mobileSecurityTest", type = MobileSecurityTestType.class),
			@XmlElement(name = "webSecurityTest", type = WebSecurityTestType.class),
			@XmlElement(name = "customSecurityTest", type = CustomSecurityTestType.class) })
	protected List<SecurityTestType> mobileSecurityTestOrWebSecurityTestOrCustomSecurityTest = new ArrayList<SecurityTestType>();

	/**
	 * In the order of the file.
	 */
	public List<SecurityTestType> getMobileSecurityTestOrWebSecurityTestOrCustomSecurityTest() {
		return mobileSecurityTestOrWebSecurityTestOrCustomSecurityTest;
	}
}
