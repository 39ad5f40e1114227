package com.ralsalor.adapters.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.test.TestAdapters;

/**
 * A Node.js adapter deployed through the ProjectManagementMXBean runs its script in a node process that
 * NodeProcessManagerImpl starts with the settings of java:comp/env/node (web.xml; the test server names its own
 * port for the callbacks); a procedure call reaches it, and its callbacks to NodeCallbackServlet (log, invoke a
 * procedure, session state, user identity) answer. Deleted through the MXBean, it leaves the runtime serving.
 */
public class NodeAdapterTest {

	@BeforeClass
	public static void deploy() throws Exception {
		assertTrue(TestAdapters.deploy("greeter").successful());
		StatusMessage deployed = TestAdapters.deploy("node");
		assertTrue(deployed.getMessage() + " " + deployed.getDetailedMessage(), deployed.successful());
	}

	@AfterClass
	public static void delete() throws Exception {
		TestAdapters.delete("JSGreeter");
	}

	@Test
	public void aProcedureRunsInNodeAndCallsTheServerBack() throws Exception {
		JSONObject result = null;
		// the node process listens a moment after its start
		for (int i = 0; i < 100 && (result == null || !Boolean.TRUE.equals(result.get("isSuccessful"))); i++) {
			Thread.sleep(i == 0 ? 0 : 100);
			result = TestAdapters.result(TestAdapters.invoke("NodeGreeter", "greet", "[\"Ann\"]"));
		}
		assertTrue(result.toString(), Boolean.TRUE.equals(result.get("isSuccessful")));
		assertEquals("Hello Ann", result.get("greeting"));
		assertEquals("Ann", ((JSONObject) result.get("state")).get("greeted"));
		assertTrue(result.toString(), result.containsKey("identity"));

		StatusMessage deleted = TestAdapters.delete("NodeGreeter");
		assertTrue(deleted.getMessage() + " " + deleted.getDetailedMessage(), deleted.successful());
		assertEquals("Hello Bob", TestAdapters.result(TestAdapters.invoke("JSGreeter", "hello", "[\"Bob\"]")).get("greeting"));
	}
}
