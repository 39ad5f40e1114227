/*
 * Exercises the caching layer adapter's JMS traffic in two setups. The first uses an embedded
 * broker and installs BrokerContextFactory as the JNDI factory through a system property. A
 * listener on cl.input plays the caching layer: it queues each request body and replies on
 * cl.reply with the request's OPCODE, correlated by message id. Parsing a policy then sends the
 * configuration, and a connection manager session sends a request and reads its reply. The second
 * setup runs the stub server in its own JVM on a TCP broker and calls the uploaded Flights
 * adapter's request procedure. The @After method clears the property and leaves the project even
 * after a failure.
 */
package com.ralsalor.adapters.cachinglayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.jndi.ActiveMQInitialContextFactory;
import org.junit.After;
import org.junit.Test;

import com.ibm.json.java.JSONObject;
import com.ralsalor.adapters.ldap.LdapAdapterConnectionTest;
import com.ralsalor.adapters.notp.schema.BackendConnectionPolicy;
import com.ralsalor.test.TestAdapters;
import com.ralsalor.test.TestProject;
import com.ralsalor.test.WebAppServer;

/**
 * A caching layer adapter's policy sends its service configuration over JMS to the input queue that JNDI
 * names, reads the answer from the reply queue, and a request sent on a session of its connection manager
 * gets its reply back by correlation id; the queues are those of an embedded ActiveMQ broker. And a caching layer
 * adapter uploaded through the console (test data adapters/Flights) gets its procedures' answers from the caching
 * layer server's stand-in (stubs/cachinglayer), on the queues that WEB-INF/jetty-env.xml binds.
 */
public class CachingLayerAdapterTest {

	/**
	 * A vm URL starts an in-process broker on first connection; persistent=false keeps messages in
	 * memory and useJmx=false skips JMX registration.
	 */
	private static final String BROKER = "vm://cachinglayer?broker.persistent=false&broker.useJmx=false";

	/** The server's JNDI here: the caching layer's connection factory and queues on the embedded broker. */
	public static class BrokerContextFactory extends ActiveMQInitialContextFactory {
		@Override
		public Context getInitialContext(Hashtable environment) throws NamingException {
			// The copy leaves the caller's table untouched; the ActiveMQ factory reads
			// connectionFactoryNames and queue.<name> entries to bind WCLBBS_QCF and the JNDI
			// queue names WCLBBS_INPUT_Q and WCLBBS_REPLY_Q to the physical queues cl.input and
			// cl.reply.
			Hashtable<Object, Object> env = new Hashtable<Object, Object>(environment);
			// Overriding PROVIDER_URL sends every connection from this context to the embedded
			// broker, whatever URL the caller gave.
			env.put(Context.PROVIDER_URL, BROKER);
			env.put("connectionFactoryNames", "WCLBBS_QCF");
			env.put("queue.WCLBBS_INPUT_Q", "cl.input");
			env.put("queue.WCLBBS_REPLY_Q", "cl.reply");
			return super.getInitialContext(env);
		}
	}

	@After
	public void leave() {
		// The property set in the first test is JVM-wide, so it is cleared here before any other
		// test creates an InitialContext.
		System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		TestProject.leave();
	}

	@Test
	public void sendsTheConfigurationAndARequestAndReadsTheReplies() throws Exception {
		TestProject.enter();
		// The responder connects and starts first so its listener is active before the policy
		// sends its configuration; without start no message would be delivered.
		Connection responderConnection = new ActiveMQConnectionFactory(BROKER).createConnection();
		responderConnection.start();
		final Session session = responderConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// The listener also queues exception texts, so a failed reply makes the take below return
		// text that fails to parse instead of blocking forever.
		final BlockingQueue<String> received = new ArrayBlockingQueue<String>(10);
		MessageConsumer input = session.createConsumer(session.createQueue("cl.input"));
		input.setMessageListener(new MessageListener() {
			public void onMessage(Message request) {
				try {
					String body = ((TextMessage) request).getText();
					received.add(body);
					// A request {"OPCODE":"MSG_GET"} gets the reply {"answerTo":"MSG_GET"}, which
					// lets the test tell which request was answered.
					TextMessage reply = session.createTextMessage("{\"answerTo\":\"" + JSONObject.parse(body).get("OPCODE") + "\"}");
					// The reply carries the request's message id as its correlation id, which the
					// selector returned by sendMessage matches.
					reply.setJMSCorrelationID(request.getJMSMessageID());
					session.createProducer(session.createQueue("cl.reply")).send(reply);
				} catch (Exception e) {
					received.add(e.toString());
				}
			}
		});
		try {
			// This is set before the policy is processed so JNDI lookups made during processing go
			// through BrokerContextFactory.
			System.setProperty(Context.INITIAL_CONTEXT_FACTORY, BrokerContextFactory.class.getName());
			// The policy allows create, getSingle and getSet (the last written as TRUE) and
			// forbids update and delete.
			BackendConnectionPolicy policy = LdapAdapterConnectionTest.parsePolicy("<connectionPolicy xsi:type=\"cl:CachingLayerPolicyType\" xmlns:cl=\"http://www.ralsalor.com/adapters/cachinglayer\">"
					+ "<cl:username>u</cl:username><cl:password>p</cl:password><cl:serviceName>Flights</cl:serviceName><cl:serviceRootUrl>http://localhost/flights</cl:serviceRootUrl>"
					+ "<cl:businessObject><cl:name>Flight</cl:name><cl:collectionName>Flights</cl:collectionName><cl:allowedOperations><cl:create>true</cl:create>"
					+ "<cl:update>false</cl:update><cl:delete>false</cl:delete><cl:getSingle>true</cl:getSingle><cl:getSet>TRUE</cl:getSet></cl:allowedOperations>"
					+ "<cl:cgName>daily</cl:cgName></cl:businessObject>"
					+ "<cl:cacheGroup><cl:cgName>daily</cl:cgName><cl:timer>3600</cl:timer><cl:policies><cl:policy>refresh</cl:policy></cl:policies></cl:cacheGroup></connectionPolicy>");
			CachingLayerConnectionManager manager = (CachingLayerConnectionManager) new CachingLayerPolicyProcessor().getConnectionPolicy(policy);

			// take blocks until the listener has received the MSG_SRV_CREATE configuration sent
			// while the policy was processed.
			JSONObject config = JSONObject.parse(received.take());
			assertEquals("MSG_SRV_CREATE", config.get("OPCODE"));
			assertEquals("Flights", config.get("ServiceName"));
			JSONObject flight = (JSONObject) ((java.util.List<?>) config.get("BusinessObjects")).get(0);
			JSONObject methods = (JSONObject) flight.get("Methods");
			// true, false, false, true and TRUE map to 1 0 0 1 1, so update appears as change and
			// the upper-case TRUE also counts as allowed.
			assertEquals("1 0 0 1 1", methods.get("create") + " " + methods.get("change") + " " + methods.get("delete") + " " + methods.get("getSingle") + " " + methods.get("getSet"));

			// The same id 1 names the session when it is opened, fetched and closed in the finally
			// block.
			manager.openConnection(1L, false);
			try {
				CachingLayerJMSSession clSession = (CachingLayerJMSSession) manager.getOpenConnection(1L);
				String selector = clSession.sendMessage("{\"OPCODE\":\"MSG_GET\"}", manager.input_Q);
				assertEquals("MSG_GET", clSession.readMessage(null, selector).get("answerTo"));
			} finally {
				manager.closeConnection(1L, false);
			}
		} finally {
			// Closing the responder connection stops its listener even when an assertion above
			// fails.
			responderConnection.close();
		}
	}


	/** The answer of the procedure request of adapters/Flights to a request of the caching layer server. */
	private static JSONObject request(String opcode, String key, String data) throws Exception {
		// key is quoted, but data is inserted as raw JSON, such as null or {"from":"FRA"}.
		String message = "{\"OPCODE\":\"" + opcode + "\",\"ServiceName\":\"Flights\",\"BusinessObject\":\"Flight\",\"Key\":\"" + key + "\",\"Data\":" + data + "}";
		JSONObject parameter = new JSONObject();
		parameter.put("message", message);
		// The procedure receives one parameter, an object whose message field holds the whole
		// caching layer message; serialize escapes its inner quotes.
		return TestAdapters.result(TestAdapters.invoke("Flights", "request", "[" + parameter.serialize() + "]"));
	}

	@Test
	public void anAdaptersProceduresGetTheirAnswersFromTheCachingLayerServer() throws Exception {
		// Binding port 0 yields a free port, which is released again so the stub server can listen
		// on it.
		ServerSocket free = new ServerSocket(0);
		String brokerUrl = "tcp://localhost:" + free.getLocalPort();
		free.close();
		// The stub runs as a source file on the test's class path with the broker URL as its
		// argument; stderr is merged so one reader sees all its output.
		Process server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
				System.getProperty("java.class.path"), "stubs/cachinglayer/src/CachingLayerServer.java", brokerUrl).redirectErrorStream(true).start();
		try {
			BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
			// The loop waits for the stub's ready line; if the stub's output ends first, readLine
			// returns null and startsWith throws, ending the test instead of looping.
			for (String line = ""; !line.startsWith("Caching layer stand-in on");) {
				line = output.readLine();
			}
			WebAppServer.start();
			// the broker of jetty-env.xml, at the stand-in's port (a lookup gives a copy of the bound factory)
			new InitialContext().rebind("WCLBBS_QCF", new ActiveMQConnectionFactory(brokerUrl));
			String uploaded = TestAdapters.upload("Flights");
			assertTrue(uploaded, uploaded.startsWith("{\"severity\":\"SUCCESS\""));

			// The three requests run in order: the get expects the FRA that the create sent for
			// the same key LH400.
			assertEquals("FRA", ((JSONObject) request("MSG_CREATE", "LH400", "{\"from\":\"FRA\"}").get("Data")).get("from"));
			JSONObject read = request("MSG_GET_SINGLE", "LH400", "null");
			assertEquals("MSG_GET_SINGLE Flight LH400 FRA", read.get("OPCODE") + " " + read.get("BusinessObject") + " " + read.get("Key") + " "
					+ ((JSONObject) read.get("Data")).get("from"));
			// A forbidden operation answers with an Error field rather than Data.
			assertEquals("change is not allowed on Flight", request("MSG_CHANGE", "LH400", "{}").get("Error"));
		} finally {
			// The stub JVM is destroyed and the uploaded adapter deleted even when an assertion
			// fails.
			server.destroy();
			TestAdapters.deleteUploaded("Flights");
		}
	}
}
