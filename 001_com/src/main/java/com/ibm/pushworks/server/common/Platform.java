package com.ibm.pushworks.server.common;

/**
 * Platform information:
 * - Types
 * - Mediators
 * - Environments (OS)
 * - Multicast size (maximum number of devices to which we can send a multicast message in a 
 * single web service call).
 *
 */
public enum Platform {
	
	/**
	 * The fourth argument is the multicast size: at most that many devices per call, and 1 means
	 * one device per call.
	 */
	G ("Google", "GCM" , "android", 1000),
	A ("Apple", "APNS", "ios", 10000),
	S ("SMS", "SMS", "sms", 1),
	M ("Microsoft", "MPNS", "windowsphone8", 1),
	W ("Windows", "WNS", "windows8", 1);
	
	private final String type;
	private final String mediator;
	private final String environment;
	private final int multicastSize;
	
	/***            Getters           ***/
	public String getType() {
		return type;
	}
	
	public String getMediator() {
		return mediator;
	}
	
	public String getEnvironment() {
		return environment;
	}
	
	public int getMulticastSize() {
		return multicastSize;
	}
	
	
	/**
	 * Constructor for the Enum with the 4 fields specified above
	 * @param provider - Full name of the push notification provider
	 * @param mediator - Name of the mediator responsible for this platform
	 * @param environment - String that tells you what OS it is for
	 * @param multicastSize - The maximum number of devices we can send a multicast message to
	 */
	Platform(String provider, String mediator, String environment, int multicastSize) {
		// The provider argument is stored as type, so getType() returns the first argument, such
		// as "Google". Utils.getPlatform accepts these names too.
		this.type = provider;
		this.mediator = mediator;
		this.environment = environment;
		this.multicastSize = multicastSize;
	}


}
