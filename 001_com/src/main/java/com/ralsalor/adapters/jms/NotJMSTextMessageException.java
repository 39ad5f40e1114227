/*
 * Checked exception whose text prefixes the given message's string form.
 */
package com.ralsalor.adapters.jms;

@SuppressWarnings("serial")
public class NotJMSTextMessageException extends Exception {
	NotJMSTextMessageException(Object message) {
		super("Message is Not a JMSTextMessage: " + message);
			
	}
}
