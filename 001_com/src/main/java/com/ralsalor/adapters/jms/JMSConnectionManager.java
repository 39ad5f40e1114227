package com.ralsalor.adapters.jms;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.integration.model.ConnectionManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.mozilla.javascript.Scriptable;

/**
 * The connections of a JMS adapter. The connection factory and the destinations are looked up in JNDI (the
 * naming provider that the policy names, or the server's own); one JMS connection is made on first use and
 * shared, and each call gets its own session (a JMSSession).
 */
public class JMSConnectionManager extends ConnectionManager {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(JMSConnectionManager.class, RalsalorLogger.MessagesBundles.CORE);

	private final Hashtable<String, String> namingEnvironment = new Hashtable<String, String>();
	private final String namingProviderURL;
	private final String jmsUser;
	private final String jmsPassword;
	private final String connectionFactoryName;
	private Connection connection;

	public JMSConnectionManager(String namingProviderURL, String namingInitialContextFactory, String jndiUser, String jndiPassword,
			String jmsUser, String jmsPassword, String connectionFactoryName) {
		this.namingProviderURL = namingProviderURL;
		putIfSet(Context.PROVIDER_URL, namingProviderURL);
		putIfSet(Context.INITIAL_CONTEXT_FACTORY, namingInitialContextFactory);
		putIfSet(Context.SECURITY_PRINCIPAL, jndiUser);
		putIfSet(Context.SECURITY_CREDENTIALS, jndiPassword);
		this.jmsUser = jmsUser;
		this.jmsPassword = jmsPassword;
		this.connectionFactoryName = connectionFactoryName;
	}

	private void putIfSet(String key, String value) {
		if (value != null && value.length() > 0) {
			namingEnvironment.put(key, value);
		}
	}

	/**
	 * The object that JNDI holds under the name.
	 */
	public Object lookup(String name) {
		try {
			InitialContext context = new InitialContext(namingEnvironment);
			try {
				return context.lookup(name);
			} finally {
				context.close();
			}
		} catch (NamingException e) {
			throw new RuntimeException("JNDI lookup of '" + name + "' failed: " + e.getMessage(), e);
		}
	}

	/**
	 * The shared, started JMS connection; made with the policy's JMS user when one is set.
	 */
	protected synchronized Object getConnection() throws JMSException {
		if (connection == null) {
			ConnectionFactory factory = (ConnectionFactory) lookup(connectionFactoryName);
			Connection newConnection = jmsUser == null || jmsUser.length() == 0 ? factory.createConnection()
					: factory.createConnection(jmsUser, jmsPassword);
			newConnection.start();
			connection = newConnection;
		}
		return connection;
	}

	protected Object openLocalConnection(boolean connectAsActiveUser) {
		if (connectAsActiveUser) {
			throw new IllegalArgumentException("Connect as active user not supported for JMS.");
		}
		try {
			return new JMSSession(((Connection) getConnection()).createSession(false, Session.AUTO_ACKNOWLEDGE));
		} catch (JMSException e) {
			throw new RuntimeException(e);
		}
	}

	protected void closeLocalConnection(Object connection, boolean connectAsActiveUser) {
		try {
			((JMSSession) connection).session.close();
		} catch (JMSException e) {
			logger.warnNoExternalization("closeLocalConnection", "Cannot close Session");
		}
	}

	@Override
	protected Object openConnection(boolean connectAsActiveUser) {
		return openLocalConnection(connectAsActiveUser);
	}

	@Override
	protected void closeConnection(Object connection, boolean connectAsActiveUser) {
		closeLocalConnection(connection, connectAsActiveUser);
	}

	@Override
	public synchronized void destroy() {
		if (connection != null) {
			try {
				connection.close();
			} catch (JMSException e) {
				logger.warnNoExternalization("destroy", "Cannot close Connection");
			}
			connection = null;
		}
	}

	@Override
	public List<ConnectivityEntry> getConnectivityDetails() {
		List<ConnectivityEntry> connectivity = new ArrayList<ConnectivityEntry>();
		connectivity.add(new ConnectivityEntry(CONNECTION_MANAGER_TYPE_STR, "JMS"));
		connectivity.add(new ConnectivityEntry("Naming provider:", namingProviderURL));
		connectivity.add(new ConnectivityEntry("Connection factory:", connectionFactoryName));
		return connectivity;
	}

	/**
	 * The class of the name as the loader of the object sees it, so that JMS types match the provider's.
	 */
	@SuppressWarnings("rawtypes")
	public static Class loadClassWithObject(String className, Object object) throws ClassNotFoundException {
		ClassLoader loader = object.getClass().getClassLoader();
		return Class.forName(className, true, loader != null ? loader : JMSConnectionManager.class.getClassLoader());
	}

	/**
	 * One call's JMS session; destinations are JNDI names.
	 */
	public class JMSSession {

		private final Session session;

		JMSSession(Session session) {
			this.session = session;
		}

		public Session getSession() {
			return session;
		}

		/**
		 * A text message from the "message" of the parameters: its body, and its properties (JMSReplyTo,
		 * JMSCorrelationID, JMSType and the user's own).
		 */
		public Object createMessage(Scriptable parameters) {
			Object description = parameters.get("message", parameters);
			ScriptableJMSMessage jsMessage = new ScriptableJMSMessage(description instanceof Scriptable ? (Scriptable) description : null);
			try {
				Message message = session.createTextMessage(jsMessage.getBody());
				Object replyTo = jsMessage.getJMSReplyTo();
				if (replyTo != null) {
					message.setJMSReplyTo(replyTo instanceof Destination ? (Destination) replyTo : (Destination) lookup(replyTo.toString()));
				}
				if (jsMessage.getCorrelationID() != null) {
					message.setJMSCorrelationID(jsMessage.getCorrelationID());
				}
				if (jsMessage.getJMSType() != null) {
					message.setJMSType(jsMessage.getJMSType());
				}
				for (Map.Entry<String, Object> property : jsMessage.getUserProperties().entrySet()) {
					message.setObjectProperty(property.getKey(), property.getValue());
				}
				return message;
			} catch (JMSException e) {
				throw new RuntimeException(e);
			}
		}

		public Object getMessageProducer(String destination) {
			try {
				return session.createProducer((Destination) lookup(destination));
			} catch (JMSException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * A temporary queue of this session, where the answer to a message sent to the destination comes.
		 */
		public Object createReplyToDestination(String destination) {
			try {
				return session.createTemporaryQueue();
			} catch (JMSException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * A consumer of a destination object or of a JNDI name.
		 */
		public Object getMessageConsumer(Object destination) {
			try {
				return session.createConsumer(destination instanceof Destination ? (Destination) destination : (Destination) lookup(destination.toString()));
			} catch (JMSException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
