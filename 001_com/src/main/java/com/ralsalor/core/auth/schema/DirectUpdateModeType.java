package com.ralsalor.core.auth.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * When the direct update realm offers updates; value() is the mode option of the realm.
 */
@XmlEnum
public enum DirectUpdateModeType {
	@XmlEnumValue("perSession") PER_SESSION("perSession"),
	@XmlEnumValue("perRequest") PER_REQUEST("perRequest"),
	@XmlEnumValue("disabled") DISABLED("disabled");

	private final String value;

	DirectUpdateModeType(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}
}
