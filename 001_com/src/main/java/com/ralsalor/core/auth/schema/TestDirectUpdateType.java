package com.ralsalor.core.auth.schema;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * The direct update test of a mobile security test.
 */
public class TestDirectUpdateType {

	@XmlAttribute
	protected DirectUpdateModeType mode;

	public DirectUpdateModeType getMode() {
		return mode;
	}
}
