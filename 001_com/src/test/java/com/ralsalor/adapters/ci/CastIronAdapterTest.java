/*
 * Starts a loopback HTTP server that stands in for the Cast Iron orchestration, then deploys test
 * folder ci with every @PORT@ replaced by the server's port. The test calls procedure getOrder of
 * adapter CIOrders through /invoke. The handler at /orders echoes the request's query and method
 * as JSON, so the result shows what the procedure sent. Setup deploys only after the server has
 * started, and teardown undeploys before stopping it.
 */
package com.ralsalor.adapters.ci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.json.java.JSONObject;
import com.ralsalor.adapters.AdapterDeployment;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A deployed Cast Iron adapter's procedure calls its orchestration over HTTP, through the CastIron
 * invoker, on the host that its policy names (here localhost).
 */
public class CastIronAdapterTest {

	private static HttpServer server;

	@BeforeClass
	public static void startCastIron() throws Exception {
		// Port 0 picks a free port, and backlog 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/orders", new HttpHandler() {
			public void handle(HttpExchange exchange) {
				try {
					byte[] body = ("{\"order\":\"" + exchange.getRequestURI().getQuery() + "\",\"method\":\"" + exchange.getRequestMethod() + "\"}").getBytes("UTF-8");
					exchange.getResponseHeaders().add("Content-Type", "application/json");
					// The exact byte count is sent as the length before the body is written.
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Closing in finally ends the exchange even when writing fails, so the caller
					// is not left waiting.
					exchange.close();
				}
			}
		});
		server.start();
		AdapterDeployment.deploy("ci", server.getAddress().getPort());
	}

	@AfterClass
	public static void stopCastIron() throws Exception {
		AdapterDeployment.undeploy("CIOrders");
		server.stop(0);
	}

	@Test
	public void aProcedureCallsTheOrchestrationOverHttp() throws Exception {
		JSONObject result = AdapterDeployment.invoke("CIOrders", "getOrder", "[\"17\"]");
		assertTrue(result.toString(), Boolean.TRUE.equals(result.get("isSuccessful")));
		// Because the handler echoes the raw query, id=17 shows the argument "17" was sent as
		// query parameter id.
		assertEquals("id=17", result.get("order"));
		assertEquals("GET", result.get("method"));
		// statusCode is compared through Number.longValue, so any numeric type the parser yields
		// is accepted.
		assertEquals(200L, ((Number) result.get("statusCode")).longValue());
	}
}
