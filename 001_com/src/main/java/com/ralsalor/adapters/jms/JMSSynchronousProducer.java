/*
 * Sends one message synchronously on a JMS session and returns its message ID to the calling
 * script. invoke unwraps the first script argument and the session. putMessage builds the message,
 * gets a producer for the named destination and converts an optional ttl. It then calls the
 * producer's send method through reflection with a fixed delivery mode and priority, and returns
 * the ID in a new script object whose class name is jms.
 */
package com.ralsalor.adapters.jms;

import com.ralsalor.common.js.util.JSUtils;
import com.ralsalor.integration.model.ProcedureInvoker;
import com.ralsalor.server.integration.api.InvocationResult;

import java.lang.reflect.Method;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JMSSynchronousProducer extends ProcedureInvoker {

    public JMSSynchronousProducer() {
        super();
    }

    @Override
    public InvocationResult invoke(Scriptable parameters, Object connection) {
        // Only element 0 of the argument array is used; it must be a script object and the
        // connection must be a JMSSession, or a ClassCastException is thrown.
        return putMessage((Scriptable) parameters.get(0, parameters), (JMSConnectionManager.JMSSession) connection);
    }

    /**
     * Sends the message described by the parameters and returns its JMSMessageID.
     */
    protected InvocationResult putMessage(Scriptable parameters, JMSConnectionManager.JMSSession session) {
    	
    	Object message = session.createMessage(parameters);
    	String destination = (String)JSUtils.getValue(parameters,"destination", true);

        Object producer = session.getMessageProducer(destination);

        try {
            Scriptable res = createScriptable("jms");

            Object ttlObject = JSUtils.getValue(parameters,"ttl", false);
            // A ttl of 0, used when none is given, means the message does not expire under the JMS
            // standard; a Double such as 1500.9 truncates to 1500.
            long ttl = 0;
            if(ttlObject != null ){
            	if (ttlObject instanceof Integer)
            		ttl = (long)(int) (Integer)ttlObject;
            	else if (ttlObject instanceof Double)
            		ttl = ((Double)ttlObject).longValue();
            	else if (ttlObject instanceof Float)
            		ttl = ((Float)ttlObject).longValue();
            	else if (ttlObject instanceof Long)
            		ttl = (long) (Long)ttlObject;
            	else
            		throw new RuntimeException("ttl not a long: " + ttlObject);
            }

            Class messageClass = JMSConnectionManager.loadClassWithObject("javax.jms.Message", producer);
											
            // The send method is found by its exact signature (Message, int, int, long) on the
            // producer's runtime class.
            Method send = producer.getClass().getMethod("send", new Class[]{messageClass,int.class,int.class,long.class});
            send.setAccessible(true);
            // delivery mode 2 (persistent), priority 4 (default)
            send.invoke(producer, new Object[]{message, 2, 4, ttl});            
          
            // The ID is read only after send, because a JMS provider assigns the message ID when
            // the message is sent.
            Method getJMSMessageId = message.getClass().getMethod("getJMSMessageID");
            getJMSMessageId.setAccessible(true);
            String messageId = (String)getJMSMessageId.invoke(message);
            
              res.put("JMSMessageID", res, messageId);
            
            
            return new InvocationResult(res);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }
    /**
     * Builds an empty script object whose class name is the given name; the subclass also uses it
     * for missing message and properties objects.
     */
    public ScriptableObject createScriptable(final String name) {
    	return new ScriptableObject() {
    		public String getClassName() {
    			return name;
    		}
    	};
    }

}
