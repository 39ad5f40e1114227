/*
 * Deploys the test adapter archive Greetings under the name Welcome through TestAdapters and calls
 * its hello procedure at /invoke. The adapter is deleted in finally, so a failing call still
 * removes it. Afterwards /invoke answers 200 with isSuccessful false. assertRefused deploys
 * Greetings with text replacements and checks that the status message is a refusal containing the
 * expected reason.
 */
package com.ralsalor.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.junit.Test;

import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.test.TestAdapters;
import com.ralsalor.test.WebAppServer;

/**
 * An adapter archive (test data Greetings, deployed as Welcome) deploys through the
 * ProjectManagementMXBean's adapter operation and answers
 * at /invoke; once deleted it is gone; an archive whose descriptor breaks the rules is refused with its reason.
 */
public class AdapterDeploymentTest {

	private static String invokeHello(String adapter) throws Exception {
		// The parameters value is the URL-encoded JSON array ["Ann"].
		HttpURLConnection connection = WebAppServer.open("/invoke?adapter=" + adapter + "&procedure=hello&parameters=%5B%22Ann%22%5D");
		assertEquals(200, connection.getResponseCode());
		return WebAppServer.body(connection);
	}

	@Test
	public void deploysAndDeletesAnAdapter() throws Exception {
		StatusMessage deployed = TestAdapters.deploy("Greetings", "Greetings", "Welcome");
		assertTrue(deployed.getMessage(), deployed.successful());
		try {
			assertTrue(invokeHello("Welcome").contains("Hello, Ann"));
		} finally {
			StatusMessage deleted = TestAdapters.delete("Welcome");
			assertTrue(deleted.getMessage(), deleted.successful());
		}
		// The lookup of a deleted adapter still answers 200; the failure is inside the JSON.
		String gone = invokeHello("Welcome");
		assertTrue(gone, gone.contains("\"isSuccessful\":false") && gone.contains("Adapter 'Welcome' does not exist"));
	}

	/**
	 * The replacements come in pairs of old and new text. For example, whoAmI to hello gives two
	 * procedures named hello, and Greetings to Doubled renames the adapter.
	 */
	private static void assertRefused(String reason, String... replacements) throws Exception {
		StatusMessage refused = TestAdapters.deploy("Greetings", replacements);
		// The reason may be in either the message or the detailed message, so both are searched.
		String message = refused.getMessage() + " " + refused.getDetailedMessage();
		assertFalse(message, refused.successful());
		assertTrue(message, message.contains(reason));
	}

	@Test
	public void refusesADescriptorThatBreaksTheSchemaOrTheRules() throws Exception {
		assertRefused("Found two procedures with the same name", "name=\"whoAmI\"", "name=\"hello\"", "Greetings", "Doubled");
		assertRefused("audit", "<procedure name=\"hello\"/>", "<procedure name=\"hello\" audit=\"maybe\"/>", "Greetings", "Broken");
		assertRefused("requires security test 'NoSuchTest'", "ProtectedWebTest", "NoSuchTest", "Greetings", "Unsafe");
		assertRefused("'var' is not a valid Java identifier", "name=\"whoAmI\"", "name=\"var\"", "Greetings", "Reserved");
		assertRefused("'1Greetings' is not a valid JavaScript Identifier", "Greetings", "1Greetings");
		assertRefused("domain", "<connectionPolicy xsi:type=\"NullConnectionPolicyType\"/>", "<connectionPolicy xsi:type=\"http:HTTPConnectionPolicyType\" "
				+ "xmlns:http=\"http://www.ralsalor.com/adapters/http\"><http:protocol>http</http:protocol></connectionPolicy>", "Greetings", "Nowhere");
	}
}
