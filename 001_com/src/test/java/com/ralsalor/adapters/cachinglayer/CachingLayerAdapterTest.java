package com.ralsalor.adapters.cachinglayer;

import static org.junit.Assert.assertEquals;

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
import javax.naming.NamingException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.jndi.ActiveMQInitialContextFactory;
import org.junit.After;
import org.junit.Test;

import com.ibm.json.java.JSONObject;
import com.ralsalor.adapters.ldap.LdapAdapterConnectionTest;
import com.ralsalor.adapters.notp.schema.BackendConnectionPolicy;
import com.ralsalor.test.TestProject;

/**
 * Job: a caching layer adapter's policy sends its service configuration over JMS to the input queue that JNDI
 * names, reads the answer from the reply queue, and a request sent on a session of its connection manager
 * gets its reply back by correlation id; the queues are those of an embedded ActiveMQ broker.
 */
public class CachingLayerAdapterTest {

	private static final String BROKER = "vm://cachinglayer?broker.persistent=false&broker.useJmx=false";

	/** The server's JNDI here: the caching layer's connection factory and queues on the embedded broker. */
	public static class BrokerContextFactory extends ActiveMQInitialContextFactory {
		@Override
		public Context getInitialContext(Hashtable environment) throws NamingException {
			Hashtable<Object, Object> env = new Hashtable<Object, Object>(environment);
			env.put(Context.PROVIDER_URL, BROKER);
			env.put("connectionFactoryNames", "WCLBBS_QCF");
			env.put("queue.WCLBBS_INPUT_Q", "cl.input");
			env.put("queue.WCLBBS_REPLY_Q", "cl.reply");
			return super.getInitialContext(env);
		}
	}

	@After
	public void leave() {
		System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		TestProject.leave();
	}

	@Test
	public void sendsTheConfigurationAndARequestAndReadsTheReplies() throws Exception {
		TestProject.enter();
		Connection responderConnection = new ActiveMQConnectionFactory(BROKER).createConnection();
		responderConnection.start();
		final Session session = responderConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		final BlockingQueue<String> received = new ArrayBlockingQueue<String>(10);
		MessageConsumer input = session.createConsumer(session.createQueue("cl.input"));
		input.setMessageListener(new MessageListener() {
			public void onMessage(Message request) {
				try {
					String body = ((TextMessage) request).getText();
					received.add(body);
					TextMessage reply = session.createTextMessage("{\"answerTo\":\"" + JSONObject.parse(body).get("OPCODE") + "\"}");
					reply.setJMSCorrelationID(request.getJMSMessageID());
					session.createProducer(session.createQueue("cl.reply")).send(reply);
				} catch (Exception e) {
					received.add(e.toString());
				}
			}
		});
		try {
			System.setProperty(Context.INITIAL_CONTEXT_FACTORY, BrokerContextFactory.class.getName());
			BackendConnectionPolicy policy = LdapAdapterConnectionTest.parsePolicy("<connectionPolicy xsi:type=\"cl:CachingLayerPolicyType\" xmlns:cl=\"http://www.ralsalor.com/adapters/cachinglayer\">"
					+ "<cl:username>u</cl:username><cl:password>p</cl:password><cl:serviceName>Flights</cl:serviceName><cl:serviceRootUrl>http://localhost/flights</cl:serviceRootUrl>"
					+ "<cl:businessObject><cl:name>Flight</cl:name><cl:collectionName>Flights</cl:collectionName><cl:allowedOperations><cl:create>true</cl:create>"
					+ "<cl:update>false</cl:update><cl:delete>false</cl:delete><cl:getSingle>true</cl:getSingle><cl:getSet>TRUE</cl:getSet></cl:allowedOperations>"
					+ "<cl:cgName>daily</cl:cgName></cl:businessObject>"
					+ "<cl:cacheGroup><cl:cgName>daily</cl:cgName><cl:timer>3600</cl:timer><cl:policies><cl:policy>refresh</cl:policy></cl:policies></cl:cacheGroup></connectionPolicy>");
			CachingLayerConnectionManager manager = (CachingLayerConnectionManager) new CachingLayerPolicyProcessor().getConnectionPolicy(policy);

			JSONObject config = JSONObject.parse(received.take());
			assertEquals("MSG_SRV_CREATE", config.get("OPCODE"));
			assertEquals("Flights", config.get("ServiceName"));
			JSONObject flight = (JSONObject) ((java.util.List<?>) config.get("BusinessObjects")).get(0);
			JSONObject methods = (JSONObject) flight.get("Methods");
			assertEquals("1 0 0 1 1", methods.get("create") + " " + methods.get("change") + " " + methods.get("delete") + " " + methods.get("getSingle") + " " + methods.get("getSet"));

			manager.openConnection(1L, false);
			try {
				CachingLayerJMSSession clSession = (CachingLayerJMSSession) manager.getOpenConnection(1L);
				String selector = clSession.sendMessage("{\"OPCODE\":\"MSG_GET\"}", manager.input_Q);
				assertEquals("MSG_GET", clSession.readMessage(null, selector).get("answerTo"));
			} finally {
				manager.closeConnection(1L, false);
			}
		} finally {
			responderConnection.close();
		}
	}

}
