/*
 * Enumerates three message delivery outcomes, each of which prints as its human-readable text
 * through toString.
 */
package com.ibm.pushworks.server.common;

public enum MessageDeliveryStatus {
	DELIVERED("Message delivered"),
	FAILED("Message delivery failed"),		
	UNINSTALLED("Application uninstalled");
	
	private final String text;

	MessageDeliveryStatus(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}

}
