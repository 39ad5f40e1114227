/*
 * Stand-in for the caching layer server that caching layer adapters talk to over JMS (the host itself can't be
 * had here). It starts an ActiveMQ broker at the URL of its one argument (default tcp://localhost:61616, the
 * broker of WEB-INF/jetty-env.xml), reads each request from the queue WCLBBS_INPUT_Q and answers on WCLBBS_REPLY_Q
 * with the request's message id as correlation id. Requests are JSON with an OPCODE:
 * - MSG_SRV_CREATE (an adapter's policy: ServiceName, BusinessObjects with Name and Methods): keeps the service;
 * - MSG_CREATE, MSG_CHANGE, MSG_DELETE, MSG_GET_SINGLE, MSG_GET_SET with ServiceName, BusinessObject, Key and Data:
 *   the business object's entries, kept in memory, as far as its Methods (create, change, delete, getSingle,
 *   getSet) allow.
 * Each answer repeats the OPCODE, ServiceName and BusinessObject and carries the result, or Error.
 * Start: mvn -f stubs/cachinglayer (or java -cp <ActiveMQ broker and Gson> stubs/cachinglayer/src/CachingLayerServer.java [url]).
 */
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class CachingLayerServer {

	private static final Map<String, String> METHODS = new HashMap<String, String>();
	static {
		METHODS.put("MSG_CREATE", "create");
		METHODS.put("MSG_CHANGE", "change");
		METHODS.put("MSG_DELETE", "delete");
		METHODS.put("MSG_GET_SINGLE", "getSingle");
		METHODS.put("MSG_GET_SET", "getSet");
	}

	/** The created services by name: their business objects by name, each with its Methods and entries. */
	private final Map<String, Map<String, JsonObject>> services = new HashMap<String, Map<String, JsonObject>>();
	private final Map<String, Map<String, JsonElement>> entries = new HashMap<String, Map<String, JsonElement>>();

	public static void main(String[] args) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setBrokerName("cachinglayer");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(args.length > 0 ? args[0] : "tcp://localhost:61616");
		broker.start();
		Connection connection = new ActiveMQConnectionFactory("vm://cachinglayer?create=false").createConnection();
		connection.start();
		final Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		final MessageProducer replies = session.createProducer(session.createQueue("WCLBBS_REPLY_Q"));
		final CachingLayerServer server = new CachingLayerServer();
		session.createConsumer(session.createQueue("WCLBBS_INPUT_Q")).setMessageListener(request -> {
			try {
				TextMessage reply = session.createTextMessage(server.answer(((TextMessage) request).getText()).toString());
				reply.setJMSCorrelationID(request.getJMSMessageID());
				replies.send(reply);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		System.out.println("Caching layer stand-in on " + broker.getTransportConnectors().get(0).getPublishableConnectString());
		broker.waitUntilStopped();
	}

	synchronized JsonObject answer(String text) {
		JsonObject answer = new JsonObject();
		try {
			JsonObject request = JsonParser.parseString(text).getAsJsonObject();
			String opcode = string(request, "OPCODE");
			String service = string(request, "ServiceName");
			answer.addProperty("OPCODE", opcode);
			answer.addProperty("ServiceName", service);
			if ("MSG_SRV_CREATE".equals(opcode)) {
				Map<String, JsonObject> businessObjects = new TreeMap<String, JsonObject>();
				for (JsonElement businessObject : request.getAsJsonArray("BusinessObjects")) {
					businessObjects.put(string(businessObject.getAsJsonObject(), "Name"), businessObject.getAsJsonObject());
				}
				services.put(service, businessObjects);
				answer.add("BusinessObjects", new Gson().toJsonTree(businessObjects.keySet()));
				answer.addProperty("Status", "CREATED");
				return answer;
			}
			String method = METHODS.get(opcode);
			if (method == null) {
				throw new IllegalArgumentException("Unknown OPCODE " + opcode);
			}
			if (!services.containsKey(service)) {
				throw new IllegalArgumentException("Service " + service + " was not created");
			}
			String name = string(request, "BusinessObject");
			JsonObject businessObject = services.get(service).get(name);
			answer.addProperty("BusinessObject", name);
			if (businessObject == null) {
				throw new IllegalArgumentException("Service " + service + " has no business object " + name);
			}
			JsonElement allowed = businessObject.getAsJsonObject("Methods").get(method);
			if (allowed == null || allowed.getAsInt() != 1) {
				throw new IllegalArgumentException(method + " is not allowed on " + name);
			}
			Map<String, JsonElement> cache = entries.computeIfAbsent(service + "/" + name, key -> new TreeMap<String, JsonElement>());
			String key = string(request, "Key");
			if (method.equals("getSet")) {
				JsonArray results = new JsonArray();
				cache.values().forEach(results::add);
				answer.add("Results", results);
				return answer;
			}
			answer.addProperty("Key", key);
			boolean known = cache.containsKey(key);
			if (method.equals("create") ? known : !known) {
				throw new IllegalArgumentException(name + " " + key + (known ? " exists" : " does not exist"));
			}
			if (method.equals("create") || method.equals("change")) {
				cache.put(key, request.get("Data"));
			} else if (method.equals("delete")) {
				cache.remove(key);
			}
			answer.add("Data", method.equals("delete") ? null : cache.get(key));
		} catch (RuntimeException e) {
			answer.addProperty("Error", String.valueOf(e.getMessage()));
		}
		return answer;
	}

	private static String string(JsonObject object, String name) {
		JsonElement value = object.get(name);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}
}
