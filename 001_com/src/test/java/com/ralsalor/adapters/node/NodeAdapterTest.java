package com.ralsalor.adapters.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.apache.activemq.jndi.ReadOnlyContext;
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
 * settings of java:comp/env/node (web.xml; here the server's JNDI is a context of this test, as the test server
 * has none); a procedure call reaches it, and its callbacks to NodeCallbackServlet (log, invoke a procedure,
 * session state, user identity) answer.
 */
public class NodeAdapterTest {

	private static NodeProcessManager processes;

	/** The server's java:comp/env here: the settings of web.xml, with the callback URL of the test server. */
	public static class ServerContextFactory implements InitialContextFactory {
		public Context getInitialContext(Hashtable<?, ?> environment) {
			Map<String, Object> bindings = new HashMap<String, Object>();
			bindings.put("java:comp/env/node/executable", "/usr/bin/node");
			bindings.put("java:comp/env/node/workarea", "target");
			bindings.put("java:comp/env/node/minPort", 9400);
			bindings.put("java:comp/env/node/maxPort", 9499);
			try {
				bindings.put("java:comp/env/node/integrationUrl", WebAppServer.baseUrl().replace("127.0.0.1", "localhost") + "/nodecallback");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return new ReadOnlyContext(environment, bindings);
		}
	}

	@BeforeClass
	public static void startNode() throws Exception {
		AdapterDeployment.deploy("greeter", 0);
		byte[] archive = AdapterDeployment.archive("node", 0);
		AdapterDeployment.deploy(archive);
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, ServerContextFactory.class.getName());
		TestProject.enter();
		processes = (NodeProcessManager) RssBrokerUtils.getBeanFactory().getBean("nodeProcessManager");
		NodeConnectionManager manager = (NodeConnectionManager) ((AdapterManager) RssBrokerUtils.getBeanFactory().getBean("adapterManager"))
				.getAdapter("NodeGreeter").getConnectionManager();
		manager.setPort(processes.startNodeProcess("NodeGreeter", archive, manager.getDebugPort()));
		TestProject.leave();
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
		System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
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
