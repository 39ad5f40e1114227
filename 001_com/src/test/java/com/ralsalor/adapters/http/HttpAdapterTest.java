package com.ralsalor.adapters.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.common.type.DynamicProcedureType;
import com.ralsalor.core.auth.impl.AuthenticationContext;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.server.integration.api.BackendTestService;
import com.ralsalor.test.TestAdapters;
import com.ralsalor.test.TestProject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The procedures of the test adapter Orders call WL.Server.invokeHttp against an HTTP server of the
 * test on localhost, behind basic authentication, and answer its JSON, its XML through an XSL file of the
 * adapter, and its text, with status and headers.
 */
public class HttpAdapterTest {

	private static HttpServer backend;

	@BeforeClass
	public static void start() throws Exception {
		backend = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		backend.createContext("/", HttpAdapterTest::answer);
		backend.start();
		StatusMessage deployed = TestAdapters.deploy("Orders", "BACKEND_PORT", String.valueOf(backend.getAddress().getPort()));
		assertTrue(deployed.getMessage(), deployed.successful());
	}

	@AfterClass
	public static void stop() throws Exception {
		TestAdapters.delete("Orders");
		backend.stop(0);
	}

	/** The back end: the user shop with the password secret, orders in JSON and XML, a note in text. */
	private static void answer(HttpExchange exchange) throws java.io.IOException {
		String body;
		int status = 200;
		if (!"Basic c2hvcDpzZWNyZXQ=".equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"shop\"");
			status = 401;
			body = "";
		} else if ("POST".equals(exchange.getRequestMethod())) {
			JSONObject order = new JSONObject();
			order.put("shop", exchange.getRequestHeaders().getFirst("X-Shop"));
			order.put("cookie", exchange.getRequestHeaders().getFirst("Cookie"));
			order.put("body", IOUtils.toString(exchange.getRequestBody(), "UTF-8"));
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.getResponseHeaders().add("X-Order", "7");
			status = 201;
			body = order.toString();
		} else if (exchange.getRequestURI().getPath().equals("/orders")) {
			exchange.getResponseHeaders().add("Content-Type", "text/xml");
			body = "<orders><order id=\"1\">tea</order><order id=\"2\">cake</order></orders>";
		} else {
			exchange.getResponseHeaders().add("Content-Type", "text/plain");
			if ("day=sunday".equals(exchange.getRequestURI().getQuery())) {
				exchange.getResponseHeaders().add("Content-Encoding", "identity");
			}
			body = "Open until six on " + exchange.getRequestURI().getQuery();
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	static JSONObject invoke(String adapter, String procedure, String parameters) throws Exception {
		JSONObject result = TestAdapters.result(TestAdapters.invoke(adapter, procedure, parameters));
		assertEquals(String.valueOf(result), Boolean.TRUE, result.get("isSuccessful"));
		return result;
	}

	@Test
	public void postsWithHeadersCookiesAndBodyAndReadsJson() throws Exception {
		JSONObject result = invoke("Orders", "placeOrder", "[\"tea\", 2]");
		assertEquals(201L, ((Number) result.get("statusCode")).longValue());
		// the back end's server writes header names with one capital
		assertEquals("7", ((JSONObject) result.get("responseHeaders")).get("X-order"));
		assertEquals("corner", result.get("shop"));
		assertEquals("basket=b1", result.get("cookie"));
		assertEquals("{\"item\":\"tea\",\"quantity\":2}", result.get("body"));
	}

	@Test
	public void transformsXmlWithTheAdaptersXslFile() throws Exception {
		JSONArray orders = (JSONArray) invoke("Orders", "getOrders", "[]").get("orders");
		assertEquals(2, orders.size());
		assertEquals("cake", ((JSONObject) orders.get(1)).get("item"));
	}

	@Test
	public void getsWithParametersAndReadsText() throws Exception {
		JSONObject result = invoke("Orders", "getNote", "[\"monday\"]");
		assertEquals("Open until six on day=monday", result.get("text"));
		assertEquals(200L, ((Number) result.get("statusCode")).longValue());
	}

	/** Content-Encoding identity names no compression and no charset: the text is read as it came. */
	@Test
	public void readsTextWhoseContentEncodingIsIdentity() throws Exception {
		assertEquals("Open until six on day=sunday", invoke("Orders", "getNote", "[\"sunday\"]").get("text"));
	}

	/** The backend test of /dev/invoke sends a request that no procedure declares. */
	@Test
	public void theBackendTestSendsARequest() throws Exception {
		TestProject.enter();
		// the unprotected context that AuthenticationFilter gives a request of /dev
		AuthenticationContext.setThreadContext(AuthenticationContext.createDummyContext());
		try {
			BackendTestService service = (BackendTestService) RssBrokerUtils.getBeanFactory().getBean("dataAccessService");
			JSONObject result = service.testBackendProcedure("Orders", DynamicProcedureType.HTTP,
					JSONArray.parse("[{\"method\": \"get\", \"path\": \"/note\", \"parameters\": {\"day\": \"friday\"}}]"), false, 30).toJSON();
			assertEquals(String.valueOf(result), "Open until six on day=friday", result.get("text"));
		} finally {
			AuthenticationContext.clearThreadContext();
			TestProject.leave();
		}
	}
}
