/*
 * Sends a request and waits for its reply. A reply-to destination is created for the target and
 * written into the message properties as JMSReplyTo. The message is then sent through the
 * inherited producer logic, and replies are read from a consumer on that reply destination within
 * a timeout.
 */
package com.ralsalor.adapters.jms;

import com.ralsalor.common.js.util.JSUtils;
import com.ralsalor.server.integration.api.InvocationResult;

import org.mozilla.javascript.Scriptable;

public class JMSSynchronousProducerConsumer extends JMSSynchronousProducer {

    @Override
    public InvocationResult invoke(Scriptable parameters, Object connection) {
        Scriptable params = (Scriptable) parameters.get(0, parameters);
        String destination = (String)JSUtils.getValue(params,  "destination", true);
        Object timeoutObject =  JSUtils.getValue(params, "timeout", false);
        Integer timeoutValue = null;
        // A missing timeout defaults to 10; a Double such as 2.7 truncates to 2, and any other
        // type is cast to Integer.
        if(timeoutObject == null) {
        	timeoutValue = new Integer(10);
        }
        else {
        	if (timeoutObject instanceof Double)
        		timeoutValue = ((Double)timeoutObject).intValue();
        	else
        		timeoutValue = (Integer)timeoutObject;
        }
        JMSConnectionManager.JMSSession session = (JMSConnectionManager.JMSSession) connection;
        try {
            Object replyToDestination = session.createReplyToDestination(destination);
            // The message and its properties object are created when absent so that JMSReplyTo can
            // be set in every case.
            if (!params.has("message", params)) {
                Scriptable message = createScriptable("message");
                params.put("message", params, message);
            }

            Scriptable message = (Scriptable) JSUtils.getValue(params,  "message", false);
            if (!message.has("properties", message)) {
                Scriptable properties = createScriptable("properties");
                message.put("properties", message, properties);
            }

            Scriptable properties = (Scriptable) JSUtils.getValue(message,  "properties", false);
            properties.put("JMSReplyTo", properties, replyToDestination);
            // params was changed in place, and super.invoke reads the same element 0, so the sent
            // message carries the reply address; the send result itself is not returned.
            super.invoke(parameters, connection);
            Object consumer = session.getMessageConsumer(replyToDestination);
 
            return JMSSynchronousConsumer.getMessages(consumer, timeoutValue, true);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
