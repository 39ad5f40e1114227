package com.ralsalor.adapters.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.json.java.JSONObject;
import com.ralsalor.adapters.AdapterDeployment;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.integration.services.api.AdapterManager;
import com.ralsalor.integration.services.api.NodeProcessManager;
import com.ralsalor.test.TestProject;
import com.ralsalor.test.WebAppServer;

/**
 * Job 6: a deployed Node.js adapter's script runs in a node process that NodeProcessManagerImpl starts with the
 * settings of java:comp/env/node (web.xml; the test server names its own port for the callbacks); a procedure
 * call reaches it, and its callbacks to NodeCallbackServlet (log, invoke a procedure,
 * session state, user identity) answer.
 */
public class NodeAdapterTest {

	private static NodeProcessManager processes;

	@BeforeClass
	public static void startNode() throws Exception {
		AdapterDeployment.deploy("greeter", 0);
		byte[] archive = AdapterDeployment.archive("node", 0);
		AdapterDeployment.deploy(archive);
		// the settings of java:comp/env/node are the web application's
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(WebAppServer.start().getClassLoader());
		TestProject.enter();
		processes = (NodeProcessManager) RssBrokerUtils.getBeanFactory().getBean("nodeProcessManager");
		NodeConnectionManager manager = (NodeConnectionManager) ((AdapterManager) RssBrokerUtils.getBeanFactory().getBean("adapterManager"))
				.getAdapter("NodeGreeter").getConnectionManager();
		manager.setPort(processes.startNodeProcess("NodeGreeter", archive, manager.getDebugPort()));
		TestProject.leave();
		Thread.currentThread().setContextClassLoader(loader);
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", manager.getPort()).close();
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopNode() throws Exception {
		processes.stopNodeProcess("NodeGreeter");
		AdapterDeployment.undeploy("NodeGreeter", "JSGreeter");
	}

	@Test
	public void aProcedureRunsInNodeAndCallsTheServerBack() throws Exception {
		JSONObject result = AdapterDeployment.invoke("NodeGreeter", "greet", "[\"Ann\"]");
		assertTrue(result.toString(), Boolean.TRUE.equals(result.get("isSuccessful")));
		assertEquals("Hello Ann", result.get("greeting"));
		assertEquals("Ann", ((JSONObject) result.get("state")).get("greeted"));
		assertTrue(result.toString(), result.containsKey("identity"));
	}
}
