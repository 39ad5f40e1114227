/*
 * Builds a connection manager whose constructor looks up a request and a reply JMS queue through
 * JNDI. It then sends the given configuration to the request queue and waits for a correlated
 * reply. Sessions come from a private JMSConnectionManager subclass bound to one connection
 * factory name. openConnection wraps each new session in a CachingLayerJMSSession, which reads the
 * public queue fields for its sends and reads. closeConnection closes the session inside that
 * wrapper.
 */
package com.ralsalor.adapters.cachinglayer;

import com.ibm.json.java.JSONObject;
import com.ralsalor.adapters.jms.JMSConnectionManager;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.integration.model.ConnectionManager;

import java.io.IOException;
import java.util.List;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class CachingLayerConnectionManager extends ConnectionManager {

	private static final RalsalorServerLogger logger =
		      new RalsalorServerLogger(CachingLayerConnectionManager.class, RalsalorLogger.MessagesBundles.CORE);
	
    private CachingLayerJMSConnectionManager cljmsCM;

	/**
	 * JNDI names looked up in the constructor; the queues found are stored in input_Q and reply_Q.
	 */
	public final String WCLBBS_INPUT_Q = "WCLBBS_INPUT_Q";
	public final String WCLBBS_REPLY_Q = "WCLBBS_REPLY_Q";

	/**
	 * Set only by the constructor and left null if the JNDI lookup fails. CachingLayerJMSSession
	 * reads them when no queue is passed explicitly.
	 */
	public  Queue input_Q;
	public  Queue reply_Q;
	
	/**
	 * @return the cljmsCM
	 */
	public CachingLayerJMSConnectionManager getCljmsCM() {
		return cljmsCM;
	}

	private JSONObject config;
	
	private final static String CL_CONNECTION_FACTORY = "WCLBBS_QCF";

	public CachingLayerConnectionManager (JSONObject config) {
		System.out.println("Creating CachingLayerConnectionManager");
		// Every naming and credential argument is null, so only the connection factory name
		// reaches the superclass.
		cljmsCM = new CachingLayerJMSConnectionManager(null, null, null, null, null, null, CL_CONNECTION_FACTORY);
		System.out.println("foo");
		this.config = config;
		try {
			// Both queues must be looked up before doCreateCLService, which sends to input_Q and
			// reads from reply_Q. A NamingException skips the create request and is only logged,
			// so the constructor still returns normally.
			InitialContext inContext = new InitialContext();
			input_Q = (Queue)inContext.lookup(WCLBBS_INPUT_Q);
			reply_Q = (Queue)inContext.lookup(WCLBBS_REPLY_Q);
			JSONObject response = doCreateCLService(config);
			System.out.println("bar");
			System.out.println(response == null ? null : response.serialize());
		} catch (NamingException e) {
			logger.errorNoExternalization(e,"CachingLayerConnectionManager" , e.getMessage());
		} catch (IOException e) {
			logger.errorNoExternalization(e,"CachingLayerConnectionManager" , e.getMessage());
		}
	}

	private JSONObject doCreateCLService(JSONObject config2) {
		// Uses a session of its own, closed in the finally block. A null session, from failed
		// session creation, gives a null result without sending anything.
		CachingLayerJMSSession tmpSession = (CachingLayerJMSSession)this.openConnection(false);
		JSONObject result = null;
		if (tmpSession == null) {
			return result;
		}
		try {
			String messageSelector = tmpSession.sendMessage(config2.serialize(), this.input_Q);
			// Blocks until a reply whose correlation ID matches the sent message ID arrives. If
			// the session's two-minute receive timeout passes first, result stays null.
			result = tmpSession.readMessage(this.reply_Q, messageSelector);
		} catch (JMSException e) {
			logger.errorNoExternalization(e,"doCreateCLService" , e.getMessage());
		} catch (IOException e) {
			logger.errorNoExternalization(e,"doCreateCLService" , e.getMessage());
		} finally {
			this.closeConnection(tmpSession, false);
		}
		return result;
	}
	
	@Override
	protected Object openConnection(boolean connectAsActiveUser) {
		// openLocalConnection returns null on a JMS error; no wrapper is built in that case.
		Session session = (Session)cljmsCM.openLocalConnection(connectAsActiveUser);
		return session == null ? null : new CachingLayerJMSSession(session, this);
	}

	@Override
	protected void closeConnection(Object connection, boolean connectAsActiveUser) {
		cljmsCM.closeLocalConnection(connection, connectAsActiveUser);
	}

	@Override
	public List<ConnectivityEntry> getConnectivityDetails() {
		return null;
	}

    private class CachingLayerJMSConnectionManager extends JMSConnectionManager {

        public CachingLayerJMSConnectionManager(String namingProviderURL, String namingInitialContextFactory, String jndiUser, String jndiPassword, String jmsUser, String jmsPassword, String connectionFactoryName) {
			super(namingProviderURL,
					namingInitialContextFactory, 
					jndiUser, 
					jndiPassword, 
					jmsUser, 
					jmsPassword, 
					connectionFactoryName);
		}

        protected Object openLocalConnection(boolean connectAsActiveUser) {
            try {
                // Each call creates a new non-transacted, auto-acknowledge session. A JMSException
                // is logged and yields null, which openConnection passes on unwrapped.
                Connection connection = (Connection) super.getConnection();
                Session sessionObject = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                
                return sessionObject;
                
            } catch (JMSException e) {
                logger.errorNoExternalization(e, "openLocalConnection", e.getMessage());
                return null;
            }
           
        }

        protected void closeLocalConnection(Object connection, boolean connectAsActiveUser) {
            // Expects the CachingLayerJMSSession wrapper from openConnection, not a raw Session.
            // Passing true throws before anything is closed, and a failed close only logs a
            // warning.
            if(connectAsActiveUser) {
                throw new IllegalArgumentException("Connect as active user not supported for JMS.");
            }
            
            CachingLayerJMSSession sessionWrapper = (CachingLayerJMSSession) connection;
            
            try {
                sessionWrapper.getSession().close();
            } catch (JMSException e) {
                logger.warnNoExternalization("closeLocalConnection", "Cannot close Session");
            }
            
        }

      
    }
}
