/*
 * Generates the push REST API documentation in three forms and checks that each generated file
 * contains an expected path, sample URL or parameter entry. The base test's generators are given
 * the router class, the table of path parameters, a filter that admits only resource classes from
 * the router's package, and a key filter that leaves every key unchanged. After generation, read
 * loads each file back from target/gendoc as UTF-8 so the assertions can search its text.
 */
package com.ibm.ralsalor.rest.doc;

import static org.junit.Assert.assertTrue;

import com.ibm.pushworks.server.rest.resources.PushResourceRouter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Writes the documentation of the push service's REST API from its RD annotations into
 * target/gendoc: push-summary.html, push.html and push.dita.
 */
public class PushRestDocTest extends RESTDocBaseTest {

	/**
	 * Each row holds the placeholder as written in a path template, the parameter's name, its
	 * description and an example value; for instance, {applicationId} becomes myapp and {deviceId}
	 * becomes 12345-6789 in the sample URL that the push.html assertion expects.
	 */
	private static final String[][] PATH_PARAMETERS = {
		{"{applicationId}", "applicationId", "The name of the application.", "myapp"},
		{"{deviceId}", "deviceId", "The unique id of the device.", "12345-6789"},
		{"{tagName}", "tagName", "The name of the tag.", "testTag"},
		{"{messageId}", "messageId", "The id of the message.", "msg1"},
		{"{messageStatus}", "messageStatus", "The status of the messages.", "sent"}};

	private static final RestServiceClassFilter PUSH_RESOURCES = new RestServiceClassFilter() {
		@Override
		public boolean isRestServiceClass(Class<?> clazz) {
			// Package equality admits only classes in exactly the router's package, so classes in
			// its subpackages are not documented.
			return clazz.getPackage().equals(PushResourceRouter.class.getPackage());
		}
	};

	/** The push API is JSON only, so its keys keep one form. */
	private static final XMLKeyFilter SAME_KEY = new XMLKeyFilter() {
		@Override
		public String singularKey(String key) {
			return key;
		}

		@Override
		public String pluralKey(String key) {
			return key;
		}
	};

	@Test
	public void writesPushDocumentation() throws Exception {
		// mkdir creates target only when it is missing, and its false result for an existing
		// folder is ignored.
		new File("target").mkdir();
		generateSummaryHTML(PushResourceRouter.class, "push-summary.html", PATH_PARAMETERS, PUSH_RESOURCES, SAME_KEY);
		generateDocHTML(PushResourceRouter.class, "push.html", PATH_PARAMETERS, PUSH_RESOURCES, SAME_KEY);
		generateDocDita(PushResourceRouter.class, "push.dita", PATH_PARAMETERS, PUSH_RESOURCES, SAME_KEY);
		assertTrue(read("push-summary.html").contains("/apps/{applicationId}/devices/{deviceId}"));
		// The sample URL shows the placeholders replaced by the example values of the fourth
		// column.
		assertTrue(read("push.html").contains("https://example.com:443/myproject/imfpush/v1/apps/myapp/devices/12345-6789"));
		assertTrue(read("push.dita").contains("<pt>deviceId</pt>\n<pd>The unique id of the device.</pd>"));
	}

	private static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File("target/gendoc", name).toPath()), StandardCharsets.UTF_8);
	}
}
