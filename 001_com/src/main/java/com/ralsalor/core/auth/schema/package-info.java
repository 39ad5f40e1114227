/**
 * The JAXB classes of authenticationConfig.xml, validated by authenticationConfig.xsd.
 */
@XmlAccessorType(XmlAccessType.FIELD)
package com.ralsalor.core.auth.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
