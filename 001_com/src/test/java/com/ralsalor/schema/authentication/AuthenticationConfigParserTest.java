/*
 * Parses the authentication configuration from the main resources folder and checks both the parse
 * status and the model it builds. The first test follows a static resource's security test name to
 * its web security test, and turns the default mobile test's children into realm entries. The
 * second test changes one attribute so the document no longer fits the schema, then checks for an
 * error status with its exception and no model. Each test makes its own parser, because getModel
 * answers what the last parse call left behind.
 */
package com.ralsalor.schema.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralsalor.common.status.Status;
import com.ralsalor.common.xml.StringReaderFactory;
import com.ralsalor.core.auth.impl.SecurityEntry;
import com.ralsalor.core.auth.schema.CustomSecurityTestType;
import com.ralsalor.core.auth.schema.LoginConfig;
import com.ralsalor.core.auth.schema.ResourceType;
import com.ralsalor.core.auth.schema.SecurityTestType;
import com.ralsalor.core.auth.schema.TestType;
import com.ralsalor.core.auth.schema.WebSecurityTestType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** authenticationConfig.xml is read as LoginConfigurationServiceBean reads it: validated, then turned into realm entries. */
public class AuthenticationConfigParserTest {

	/**
	 * The path is relative to the working directory, so the tests must run from the folder that
	 * holds 001_com.
	 */
	private static String defaultConfiguration() throws Exception {
		// the shipped file: on the tests' class path the tests' own conf/authenticationConfig.xml comes first
		return FileUtils.readFileToString(new File("001_com/src/main/resources/conf/authenticationConfig.xml"), "UTF-8");
	}

	@Test
	public void readsTheDefaultConfiguration() throws Exception {
		AuthenticationConfigParser parser = new AuthenticationConfigParser();
		Status status = parser.parse(new StringReaderFactory(defaultConfiguration()), true);
		LoginConfig conf = parser.getModel();
		assertTrue(status.toJSON(), status.isSuccess());

		ResourceType resource = conf.getStaticResources().getResource().get(0);
		assertEquals("/protected/*", resource.getUrlPatterns());
		assertEquals("ProtectedWebTest", resource.getSecurityTest());

		CustomSecurityTestType mobile = null;
		WebSecurityTestType web = null;
		// Every test is checked against both names; if either name is absent, its variable stays
		// null and the code below fails with a NullPointerException instead of an assertion.
		for (SecurityTestType test : conf.getSecurityTests().getMobileSecurityTestOrWebSecurityTestOrCustomSecurityTest()) {
			if (test.getName().equals("wl_defaultSecurityTestMobile"))
				mobile = (CustomSecurityTestType) test;
			if (test.getName().equals(resource.getSecurityTest()))
				web = (WebSecurityTestType) test;
		}
		assertEquals("ProtectedAreaRealm", web.getTestUser().getRealm());
		assertEquals("3600", web.getAccessTokenExpirationSec());

		List<String> entries = new ArrayList<String>();
		for (TestType test : mobile.getTest())
			entries.add(new SecurityEntry(test).toString());
		// The entries keep the order of the mobile test's children: four realms at step 1, then
		// the anonymous user realm at step 2.
		assertEquals("[wl_antiXSRFRealm step=1 type=CUSTOM_AUTH, wl_remoteDisableRealm step=1 type=CUSTOM_AUTH, "
				+ "wl_directUpdateRealm step=1 type=CUSTOM_AUTH, wl_deviceNoProvisioningRealm step=1 type=DEVICE_AUTH, wl_anonymousUserRealm step=2 type=USER_AUTH]", entries.toString());
	}

	@Test
	public void rejectsAConfigurationThatBreaksTheSchema() throws Exception {
		// "yes" is not an XML Schema boolean, which allows only true, false, 1 and 0; if the exact
		// text is missing, replace changes nothing and isError fails.
		String broken = defaultConfiguration().replace("isInternalUserID=\"true\" step=\"2\"", "isInternalUserID=\"yes\" step=\"2\"");
		AuthenticationConfigParser parser = new AuthenticationConfigParser();
		Status status = parser.parse(new StringReaderFactory(broken), true);
		assertTrue(status.isError());
		assertNotNull(status.getException());
		// A failed parse leaves no model, not a partial one.
		assertNull(parser.getModel());
	}
}
