/*
 * Wraps one JMS session for request/reply exchange. sendMessage sends a text message and returns a
 * selector matching replies whose correlation ID equals the sent message ID. readMessage waits on
 * that selector and parses the reply as JSON. The producer and consumer are created lazily and
 * then kept, so the queue and selector of the first call fix them for the wrapper's lifetime.
 */
package com.ralsalor.adapters.cachinglayer;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.js.util.JSObjectConverter;
import com.ralsalor.common.js.util.JSUtils;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.mozilla.javascript.Scriptable;

public class CachingLayerJMSSession {
	   
	private Session session;
    private CachingLayerConnectionManager adapterConManager;
    private MessageProducer producer;
    private MessageConsumer consumer;
    /**
     * Receive timeout in milliseconds: 60 * 2 * 1000 = 120000, or two minutes.
     */
    private long timeout = 60 * 2 * 1000;

    protected CachingLayerJMSSession(javax.jms.Session session, CachingLayerConnectionManager adapterConManager){
        this.setSession(session);
        this.adapterConManager = adapterConManager;
    }
    
	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public CachingLayerConnectionManager getAdapterConManager() {
		return adapterConManager;
	}

	public void setAdapterConManager(CachingLayerConnectionManager adapterConManager) {
		this.adapterConManager = adapterConManager;
	}
       
    public String sendMessage(String messageBody, Queue destination) throws JMSException {

        // The producer is bound to the destination of the first call; later calls reuse it even
        // when they pass another queue.
        if (null == this.producer ) this.producer = this.session.createProducer(destination);
            
        TextMessage outgoingMessage = session.createTextMessage(messageBody);
        producer.send(outgoingMessage);
        // The provider assigns the message ID during send, so it can only be read after
        // producer.send.
        String messageID = outgoingMessage.getJMSMessageID();

        String corrID = outgoingMessage.getJMSCorrelationID();
              
        System.out.println(String.format("MessageID: %s, CorrID: %s", messageID, corrID));

        // For a message ID of ID:abc the selector is JMSCorrelationID = 'ID:abc', so the reply
        // must carry the request's ID as its correlation ID.
        String messageSelector = String.format("JMSCorrelationID = '%s'", messageID);
        
        return messageSelector;
    }

    
    public String sendMessage(Scriptable param) {

    	JSONObject paramAsJson = ((JSONObject)JSObjectConverter.scriptableToJSON(param));
    	
		try {
			System.out.println("Client invocation: " + paramAsJson.serialize());
		} catch (IOException e1) {
			e1.printStackTrace();
		} 

		// The payload sent is the "message" property of the parameter object, not the whole
		// object. A failed send is thrown to the caller, which then reads no reply.
		String message = (String)JSUtils.getValue(param, "message", false);
    	
		try {
			return sendMessage(message,
			this.adapterConManager.input_Q);
		} catch (JMSException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
    }
    
    
    /*
     * Read from Queue-Grp
     */
    public JSONObject readMessage(Queue q, String messageSelector) {

        JSONObject result = null;
        // A null queue means the manager's reply queue. Once created, the consumer keeps its first
        // queue and selector and ignores later arguments. A creation failure returns null.
        if (null == consumer ) {
			try {
				consumer = this.session.createConsumer(
						null == q ? adapterConManager.reply_Q : q, messageSelector);
				System.out.println("Created consumer with messageSelector: " + messageSelector );
			} catch (JMSException e) {
				System.err.println(e);
				return result;
			}        
        }
             
        
		try {
			// A null message means the timeout passed with no reply. A non-text message fails the
			// cast, and an unparsable body leaves result null.
			Message incomingMessage = consumer.receive(timeout);
			if (null == incomingMessage) return result;
			String messageAsString = ((TextMessage)incomingMessage).getText();
			result = JSONObject.parse(
					messageAsString);
		} catch (JMSException e) {
			System.err.println(e);
		} catch (IOException e) {
			System.err.println(e);
		}
		
		return result;

    }


}
