package com.ralsalor.core.auth.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

import com.ralsalor.test.TestProject;

/**
 * A realm or login module that lacks a required option stops the login configuration from starting, with a
 * message that names the option and the realm or login module.
 */
public class ConfigurationOptionsTest {

	private static String startFailure(String file) throws Exception {
		TestProject.enter();
		LoginConfigurationServiceBean configuration = new LoginConfigurationServiceBean();
		configuration.setAuthenticationConfigurationFile(file);
		try {
			configuration.afterPropertiesSet();
		} catch (RuntimeException e) {
			return e.getMessage();
		}
		fail(file + " started");
		return null;
	}

	@After
	public void leave() {
		TestProject.leave();
	}

	@Test
	public void aMissingOptionOfARealmOrLoginModuleIsNamed() throws Exception {
		assertEquals("The required property 'basic-realm-name' is missing in the authentication configuration for realm 'NamelessBasicRealm'.",
				startFailure("conf/options/missingRealmOption.xml"));
		assertEquals("The required property 'principalsQuery' is missing in the authentication configuration for login module 'QuerylessModule'.",
				startFailure("conf/options/missingLoginModuleOption.xml"));
	}
}
