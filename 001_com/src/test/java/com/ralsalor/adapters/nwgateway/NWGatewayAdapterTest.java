package com.ralsalor.adapters.nwgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.adapters.AdapterDeployment;
import com.ralsalor.adapters.notp.nwgateway.schema.NWGatewayHTTPConnectionPolicyType;
import com.ralsalor.test.TestProject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A deployed NW Gateway adapter reads (keys, select, expand, filter, top, skip), creates, updates and
 * deletes products and calls a function import of an OData v2 service on localhost, through
 * NWGatewayConnectionManager, NWClient and the BO invokers; changes carry the CSRF token that a HEAD fetched.
 */
public class NWGatewayAdapterTest {

	/**
	 * Prefix of every token; the caller's Authorization header is appended, so each caller gets
	 * its own token.
	 */
	private static final String TOKEN = "csrf-4711";
	/**
	 * Bound to port 0, so the system picks a free port, which is handed to the adapter at deploy.
	 */
	private static HttpServer server;
	/**
	 * Written by the server's handler thread and read by the test thread, so both sides lock on
	 * the list itself.
	 */
	private static final List<String> requests = new ArrayList<String>();
	/**
	 * Insertion-ordered, so a read of the whole set lists products in the order they were added.
	 */
	private static final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();

	@BeforeClass
	public static void startService() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/odata/catalog/", new HttpHandler() {
			// Every exchange is closed even when answer throws, and the exception only prints, so
			// the adapter's request always ends.
			public void handle(HttpExchange exchange) {
				try {
					answer(exchange);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
		// Seeds ids 1 and 2; the creates add 3 and 4.
		products.put("1", JSONObject.parse("{\"ID\":\"1\",\"Name\":\"Pen\",\"Price\":\"3\"}"));
		products.put("2", JSONObject.parse("{\"ID\":\"2\",\"Name\":\"Lamp\",\"Price\":\"20\"}"));
		AdapterDeployment.deploy("nwgateway", server.getAddress().getPort());
	}

	@AfterClass
	public static void stopService() throws Exception {
		// Undeploys NWCatalog while the service is still up; stop(0) then closes the server
		// without waiting for open exchanges.
		AdapterDeployment.undeploy("NWCatalog");
		server.stop(0);
	}

	/** A small OData v2 service of the entity set Products and the function import Discount. */
	private static void answer(HttpExchange exchange) throws Exception {
		String method = exchange.getRequestMethod();
		String query = exchange.getRequestURI().getQuery();
		// The path below the service root, e.g. /odata/catalog/Products(ID='2')/ gives
		// Products(ID='2')/.
		String resource = exchange.getRequestURI().getPath().substring("/odata/catalog/".length());
		synchronized (requests) {
			// Logged before any check, so HEAD and refused requests appear too. A HEAD on the root
			// with no query logs as "HEAD " with a trailing space, as the create check expects.
			requests.add(method + " " + resource + (query == null ? "" : "?" + query));
		}
		// a token belongs to the caller that fetched it
		String token = TOKEN + exchange.getRequestHeaders().getFirst("Authorization");
		if ("HEAD".equals(method)) {
			exchange.getResponseHeaders().add("X-CSRF-Token", token);
			// -1 sends no body, as a HEAD answer needs.
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		// Only GET is exempt; every other method, whatever the resource, must echo this caller's
		// token.
		if (!"GET".equals(method) && !token.equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token"))) {
			exchange.sendResponseHeaders(403, -1);
			return;
		}
		// Takes the text between ID=' and ', e.g. Products(ID='3')/ gives 3. Paths without a key
		// keep null, which selects the whole-set read below.
		String key = resource.contains("(ID='") ? resource.replaceAll(".*\\(ID='([^']*)'\\).*", "$1") : null;
		Object d = null;
		int status = 200;
		if (resource.startsWith("Discount")) {
			// The function import takes its key from the query, e.g. a query containing ID='1'
			// gives 1.
			String id = query.replaceAll(".*ID='([^']*)'.*", "$1");
			d = JSONObject.parse("{\"results\":[{\"ID\":\"" + id + "\",\"Percent\":\"10\"}]}");
		} else if ("GET".equals(method) && key == null) {
			JSONObject set = new JSONObject();
			set.put("results", new JSONArray());
			((JSONArray) set.get("results")).addAll(products.values());
			d = set;
		} else if ("GET".equals(method)) {
			// An unknown key leaves d null, which becomes a 404 below.
			d = products.get(key);
		} else if ("POST".equals(method)) {
			JSONObject created = JSONObject.parse(IOUtils.toString(exchange.getRequestBody(), "UTF-8"));
			products.put((String) created.get("ID"), created);
			d = created;
			status = 201;
		} else if ("PUT".equals(method)) {
			// Replaces the whole entry with the request body and answers 204 with no payload.
			products.put(key, JSONObject.parse(IOUtils.toString(exchange.getRequestBody(), "UTF-8")));
			status = 204;
		} else if ("DELETE".equals(method)) {
			products.remove(key);
			status = 204;
		}
		if (d == null) {
			// A status still at 200 means a GET found nothing, so it turns into 404; 204 is sent
			// as is, without a body.
			exchange.sendResponseHeaders(status == 200 ? 404 : status, -1);
			return;
		}
		JSONObject body = new JSONObject();
		// Wraps the payload in d, the envelope of OData v2 JSON answers.
		body.put("d", d);
		byte[] bytes = body.serialize().getBytes("UTF-8");
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
		// The declared length is the UTF-8 byte count, which differs from the character count for
		// non-ASCII text.
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
	}

	private static JSONObject call(String operation, String options) throws Exception {
		// options is spliced unescaped as the second element of the params array. The result must
		// report success, or the assertion prints it whole.
		JSONObject result = AdapterDeployment.invoke("NWCatalog", "call", "[\"" + operation + "\"," + options + "]");
		assertTrue(result.toString(), Boolean.TRUE.equals(result.get("isSuccessful")));
		return result;
	}

	private static String lastRequest() {
		synchronized (requests) {
			// Throws IndexOutOfBoundsException if no request has arrived yet.
			return requests.get(requests.size() - 1);
		}
	}

	@Test
	public void readsCreatesUpdatesDeletesAndCallsAFunction() throws Exception {
		JSONObject set = call("Read", "{\"CollectionName\":\"Products\",\"Select\":[\"ID\",\"Name\"],\"Expand\":[\"Supplier\"],"
				+ "\"Filter\":\"Price gt 2\",\"Top\":\"5\",\"Skip\":\"0\"}");
		// Expected query order: select, expand, filter, top, skip, then the client parameter; list
		// values are joined by commas.
		assertEquals("GET Products?$select=ID,Name&$expand=Supplier&$filter=Price gt 2&$top=5&$skip=0&sap-client=001", lastRequest());
		// Both seeded products come back because the service ignores every query option.
		assertEquals(2, ((JSONArray) set.get("Products")).size());

		assertEquals("Lamp", call("Read", "{\"CollectionName\":\"Products\",\"Keys\":[{\"Name\":\"ID\",\"value\":\"2\"}]}").get("Name"));
		// A key read addresses Products(ID='2')/ and still carries the client parameter.
		assertEquals("GET Products(ID='2')/?sap-client=001", lastRequest());

		JSONObject created = call("Create", "{\"CollectionName\":\"Products\",\"Content\":{\"ID\":\"3\",\"Name\":\"Cup\",\"Price\":\"4\"}}");
		assertEquals(201L, ((Number) created.get("statusCode")).longValue());
		// The entry before the POST must be the token fetch; the POST itself is the last entry.
		assertEquals("HEAD ", requests.get(requests.size() - 2));
		assertEquals("Cup", products.get("3").get("Name"));
		// a change made as a user fetches its token as that user
		created = call("Create", "{\"CollectionName\":\"Products\",\"Content\":{\"ID\":\"4\",\"Name\":\"Jug\",\"Price\":\"6\"},"
				+ "\"identity\":{\"userId\":\"ann\",\"credentials\":\"pw\"}}");
		// This passes only if both the HEAD and the POST carried this user's Authorization header,
		// since the token ends with it.
		assertEquals(201L, ((Number) created.get("statusCode")).longValue());
		// Removing product 4 keeps the later map checks down to product 3.
		assertEquals("Jug", products.remove("4").get("Name"));

		call("Update", "{\"CollectionName\":\"Products\",\"Keys\":[{\"Name\":\"ID\",\"value\":\"3\"}],\"Content\":{\"ID\":\"3\",\"Name\":\"Mug\",\"Price\":\"5\"}}");
		// Unlike the reads, update and delete send no query.
		assertEquals("PUT Products(ID='3')/", lastRequest());
		assertEquals("Mug", products.get("3").get("Name"));

		call("Delete", "{\"CollectionName\":\"Products\",\"Keys\":[{\"Name\":\"ID\",\"value\":\"3\"}]}");
		assertEquals("DELETE Products(ID='3')/", lastRequest());
		assertFalse(products.containsKey("3"));

		// A function call puts its keys in the query, not in the path.
		JSONObject discount = call("Function", "{\"Function\":\"Discount\",\"Method\":\"GET\",\"Keys\":[{\"Name\":\"ID\",\"value\":\"1\"}]}");
		assertEquals("GET Discount?ID='1'&sap-client=001", lastRequest());
		// The service's results list is handed back as ResultSet.
		assertEquals("10", ((JSONObject) ((JSONArray) discount.get("ResultSet")).get(0)).get("Percent"));
	}

	@Test
	public void anAuthenticationWithoutServerIdentityKeepsTheDefaultClient() throws Exception {
		String xml = "<p xmlns:nw=\"http://www.ralsalor.com/adapters/nwgateway\"><nw:protocol>http</nw:protocol><nw:domain>localhost</nw:domain>"
				+ "<nw:port>80</nw:port><nw:serviceRootUrl>/odata/catalog/</nw:serviceRootUrl><nw:authentication><nw:basic/></nw:authentication></p>";
		// Parsed straight from a fragment, without deploying anything. The root name p does not
		// matter because the declared type is passed to unmarshal.
		NWGatewayHTTPConnectionPolicyType policy = JAXBContext.newInstance(NWGatewayHTTPConnectionPolicyType.class).createUnmarshaller()
				.unmarshal(new StreamSource(new StringReader(xml)), NWGatewayHTTPConnectionPolicyType.class).getValue();
		// Entered here and left in finally, because this class has no @After.
		TestProject.enter();
		try {
			NWGatewayConnectionManager manager = (NWGatewayConnectionManager) new NWGatewayHTTPConnectionPolicyProcessor().getConnectionPolicy(policy);
			// With basic authentication and no client element, the manager reports 001.
			assertEquals("001", manager.getSapSystemClient());
		} finally {
			TestProject.leave();
		}
	}
}
