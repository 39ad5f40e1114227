/*
 * Checks that AdapterParser turns the test descriptor News.xml into an Adapter with its
 * procedures, a procedure's timeout and an HTTP connection manager. It does so as well when the
 * descriptor uses the older namespace. Each test runs between TestProject.enter and leave.
 */
package com.ralsalor.integration.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralsalor.adapters.http.HTTPConnectionManager;
import com.ralsalor.integration.model.Adapter;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ralsalor.test.TestProject;

/**
 * The adapter descriptor as AdapterParser reads it: a good one, in the current or the older namespace, becomes
 * the adapter (AdapterDeploymentTest refuses the ones that break the rules).
 */
public class AdapterParserTest {

	@Before
	public void enter() throws Exception {
		TestProject.enter();
	}

	@After
	public void leave() {
		TestProject.leave();
	}

	/**
	 * Reads the descriptor from the class path as UTF-8 and closes the stream even when reading
	 * fails.
	 */
	private static String descriptor() throws Exception {
		InputStream in = AdapterParserTest.class.getResourceAsStream("/adapters/News.xml");
		try {
			return IOUtils.toString(in, "UTF-8");
		} finally {
			in.close();
		}
	}

	@Test
	public void readsTheAdapterWithItsProceduresAndConnection() throws Exception {
		AdapterParser parser = new AdapterParser();
		// When parsing fails, the parser's fail reason becomes the assertion message.
		assertTrue(String.valueOf(parser.getFailReason()), parser.parseAdapter(descriptor(), 0));
		Adapter adapter = parser.getAdapter();
		assertEquals("News", adapter.getName());
		assertEquals("[getStories, getStory]", adapter.getProcedures().keySet().toString());
		assertEquals(20000, adapter.getProcedures().get("getStories").getRequestTimoutInMillis());
		assertTrue(adapter.getConnectionManager() instanceof HTTPConnectionManager);
	}

	@Test
	public void readsTheOlderDescriptorAsTheCurrentOne() throws Exception {
		AdapterParser parser = new AdapterParser();
		// Swapping "ralsalor.com/adapters" for "ralsalor.com/integration" gives the same
		// descriptor in the older namespace.
		assertTrue(parser.parseAdapter(descriptor().replace("ralsalor.com/adapters", "ralsalor.com/integration"), 0));
		assertTrue(parser.getAdapter().getConnectionManager() instanceof HTTPConnectionManager);
	}
}
