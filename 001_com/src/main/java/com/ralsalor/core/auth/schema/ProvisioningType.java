package com.ralsalor.core.auth.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * How a device is provisioned: not at all, automatically, or by a custom realm.
 */
@XmlEnum
public enum ProvisioningType {
	@XmlEnumValue("none") NONE,
	@XmlEnumValue("auto") AUTO,
	@XmlEnumValue("custom") CUSTOM
}
