package com.ralsalor.adapters.jms;

import com.ralsalor.server.integration.api.InvocationResult;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;

/**
 * Reads messages synchronously from a consumer into a procedure's result.
 */
public class JMSSynchronousConsumer {

	/**
	 * Waits up to timeout seconds for a message; with singleMessage the result holds it under "message",
	 * otherwise every message that arrives within the timeout of the one before is kept under "messages".
	 * No message gives a result without them.
	 */
	public static InvocationResult getMessages(Object consumer, Integer timeout, boolean singleMessage) throws JMSException {
		MessageConsumer messageConsumer = (MessageConsumer) consumer;
		long timeoutMillis = timeout == null ? 0 : timeout.longValue() * 1000;
		List<Object> messages = new ArrayList<Object>();
		Message message;
		while ((message = timeoutMillis > 0 ? messageConsumer.receive(timeoutMillis) : messageConsumer.receiveNoWait()) != null) {
			messages.add(new ScriptableJMSMessage(message));
			if (singleMessage) {
				break;
			}
		}
		InvocationResult result = new InvocationResult();
		if (singleMessage) {
			if (!messages.isEmpty()) {
				result.putData("message", messages.get(0));
			}
		} else if (!messages.isEmpty()) {
			result.putData("messages", messages);
		}
		return result;
	}
}
