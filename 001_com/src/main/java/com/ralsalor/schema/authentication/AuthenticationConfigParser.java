package com.ralsalor.schema.authentication;

import com.ibm.pushworks.server.common.Status;
import com.ibm.pushworks.server.notification.sms.AbstractParser;
import com.ralsalor.core.auth.schema.LoginConfig;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamSource;

/**
 * Parses authenticationConfig.xml, validated against authenticationConfig.xsd.
 */
public class AuthenticationConfigParser extends AbstractParser<LoginConfig> {

	@Override
	protected JAXBContext createJAXBContext() throws JAXBException {
		return JAXBContext.newInstance("com.ralsalor.core.auth.schema", getClass().getClassLoader());
	}

	@Override
	protected StreamSource[] getSchemaSources() {
		return new StreamSource[] { new StreamSource(getClass().getResourceAsStream("/com/ralsalor/schema/authentication/authenticationConfig.xsd")) };
	}

	/**
	 * The references between realms, login modules and tests are checked when the configuration
	 * is loaded.
	 */
	@Override
	protected void validateModel(Status status) {
	}
}
