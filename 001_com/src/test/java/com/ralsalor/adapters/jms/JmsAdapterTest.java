/*
 * Tests the JMS adapter against an ActiveMQ broker that runs inside the test JVM for the whole
 * class. One test builds a connection manager from a parsed connection policy and opens connection
 * 1. It then sends a message with a body and two properties to a dynamic queue and reads it back
 * through the synchronous consumer. The other test uploads an adapter whose procedures put a note
 * and ask a question, while a listener in the test plays the back end that answers. Both tests
 * reach the broker by a vm URL with create=false, so the broker must already be running before
 * either test starts.
 */
package com.ralsalor.adapters.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mozilla.javascript.Scriptable;

import com.ibm.json.java.JSONObject;
import com.ralsalor.adapters.ldap.LdapAdapterConnectionTest;
import com.ralsalor.adapters.notp.schema.BackendConnectionPolicy;
import com.ralsalor.common.js.util.JSObjectConverter;
import com.ralsalor.server.integration.api.InvocationResult;
import com.ralsalor.test.TestAdapters;
import com.ralsalor.test.TestProject;

/**
 * A JMS adapter's policy gives a connection manager whose sessions send a message with its body and
 * properties to a destination of an embedded ActiveMQ broker, and read it back; and a JMS adapter uploaded
 * through the console (test data adapters/Messages) sends and asks through WL.Server.
 */
public class JmsAdapterTest {

	private static BrokerService broker;

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = new BrokerService();
		broker.setBrokerName("jmsadapter");
		// Non-persistent and without JMX, so nothing is written to disk, no management port opens,
		// and each run starts with empty queues.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
	}

	@After
	public void leave() {
		// Pairs with TestProject.enter() in the first test so the project context does not carry
		// into the next test.
		TestProject.leave();
	}

	/**
	 * Validates the policy with the LDAP test's parsePolicy, then instantiates the processor class
	 * that the policy names and asks it for the manager. ActiveMQ's JNDI context factory resolves
	 * ConnectionFactory, and it resolves queues by name behind the dynamicQueues/ prefix.
	 */
	private static JMSConnectionManager connectionManager() throws Exception {
		BackendConnectionPolicy policy = LdapAdapterConnectionTest.parsePolicy("<connectionPolicy xsi:type=\"jms:JMSConnectionPolicyType\" xmlns:jms=\"http://www.ralsalor.com/adapters/jms\">"
				+ "<jms:namingProviderURL>vm://jmsadapter?create=false</jms:namingProviderURL>"
				+ "<jms:namingInitialContextFactory>org.apache.activemq.jndi.ActiveMQInitialContextFactory</jms:namingInitialContextFactory>"
				+ "<jms:connectionFactory>ConnectionFactory</jms:connectionFactory></connectionPolicy>");
		// Called by reflection on the policy's runtime class, so the concrete parsed type decides
		// which processor is loaded.
		String processorClass = (String) policy.getClass().getMethod("getProcessorClass").invoke(policy);
		return (JMSConnectionManager) ((JMSConnectionPolicyProcessor) Class.forName(processorClass).newInstance()).getConnectionPolicy(policy);
	}

	private static Scriptable message(String body) throws Exception {
		// The body is spliced into the JSON text unescaped, so it must hold no quote or backslash.
		// JMSType sits beside the custom color so that both a header-like and a custom property
		// are checked on the way back.
		return JSObjectConverter.jsonToScriptable(JSONObject.parse("{\"message\":{\"body\":\"" + body + "\",\"properties\":{\"color\":\"red\",\"JMSType\":\"note\"}}}"));
	}

	@Test
	public void sendsAndReadsAMessageWithItsProperties() throws Exception {
		TestProject.enter();
		JMSConnectionManager manager = connectionManager();
		// Id 1 is the key under which getOpenConnection and closeConnection find this same
		// session.
		manager.openConnection(1L, false);
		try {
			JMSConnectionManager.JMSSession session = (JMSConnectionManager.JMSSession) manager.getOpenConnection(1L);
			Object message = session.createMessage(message("hello"));
			((javax.jms.MessageProducer) session.getMessageProducer("dynamicQueues/orders")).send((javax.jms.Message) message);
			// The message was sent before this consumer exists; the queue keeps it until it is
			// read here.
			InvocationResult result = JMSSynchronousConsumer.getMessages(session.getMessageConsumer("dynamicQueues/orders"), 2, true);
			JSONObject read = (JSONObject) result.toJSON().get("message");
			assertEquals("hello", read.get("body"));
			JSONObject properties = (JSONObject) read.get("properties");
			assertEquals("red", properties.get("color"));
			assertEquals("note", properties.get("JMSType"));
		} finally {
			// Runs even when an assertion fails: the session under id 1 is closed first, then the
			// manager is destroyed.
			manager.closeConnection(1L, false);
			manager.destroy();
		}
	}

	@Test
	public void anAdaptersProceduresSendAndAskThroughWLServer() throws Exception {
		// A second client of the same in-JVM broker; start() is needed before its consumer
		// delivers anything to the listener.
		Connection connection = new ActiveMQConnectionFactory("vm://jmsadapter?create=false").createConnection();
		connection.start();
		final Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// the back end: answers each question on the queue questions with its text in capitals
		final MessageProducer replies = session.createProducer(null);
		session.createConsumer(session.createQueue("questions")).setMessageListener(question -> {
			try {
				// Replies to the JMSReplyTo that the adapter set on its question. A question that
				// is not a TextMessage makes the listener throw.
				replies.send(question.getJMSReplyTo(), session.createTextMessage(((TextMessage) question).getText().toUpperCase()));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		try {
			// The result is JSON status text; the assertion prints it whole if it does not start
			// with severity SUCCESS.
			String uploaded = TestAdapters.upload("Messages", "BROKER_URL", "vm://jmsadapter?create=false");
			assertTrue(uploaded, uploaded.startsWith("{\"severity\":\"SUCCESS\""));

			// The put result carries the broker's message id; the note read from queue notes must
			// show the same id, the body and the color property.
			String id = (String) TestAdapters.result(TestAdapters.invoke("Messages", "put", "[\"hello\"]")).get("JMSMessageID");
			Session reader = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// Waits at most 5000 ms; on timeout receive returns null and the next line fails with
			// a NullPointerException rather than an assertion.
			TextMessage note = (TextMessage) reader.createConsumer(reader.createQueue("notes")).receive(5000);
			assertEquals(id + " hello red", note.getJMSMessageID() + " " + note.getText() + " " + note.getStringProperty("color"));

			// Round trip: the procedure sends to questions, the listener above replies in
			// capitals, and the reply comes back under message.body.
			JSONObject answer = (JSONObject) TestAdapters.result(TestAdapters.invoke("Messages", "ask", "[\"how are you\"]")).get("message");
			assertEquals("HOW ARE YOU", answer.get("body"));
		} finally {
			// Closing the connection also ends the listener's session; the upload is deleted even
			// after a failed assertion.
			connection.close();
			TestAdapters.deleteUploaded("Messages");
		}
	}
}
