package com.ralsalor.integration.services.model;

import com.ralsalor.core.auth.ext.Device;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.server.auth.api.UserIdentity;

/**
 * Per-thread analytics context.
 * Set it with setThreadContext before writing logs and clear it afterwards.
 */
public class AnalyticsContext {

	public enum Source{
		APP,
		SMS,
		USSD
	}


	/**
	 * Each thread holds at most one context, and getCurrent returns null on a thread where none
	 * was set. Clearing removes the entry, so a reused thread does not carry an earlier context.
	 */
	private static final ThreadLocal<AnalyticsContext> contexts = new ThreadLocal<AnalyticsContext>();

	//an AnalyticsContext might just have SMS informations (no gadget snformation, or device information nor useridentity)
	private GadgetAPIRequestCoder.GadgetRequestInfo gadgetRequestInfo;
	// An AnalyticsContext might just have gadgetRequestInfo, but not device informations
	private Device device;
	// An AnalyticsContext might just have gadgetRequestInfo, but not identity informations
	private UserIdentity userIdentity;
	private String phoneNumber;
	private String gateway;
	//For SMS usecase
	private String sessionId;

	private Source source;


	public AnalyticsContext(GadgetAPIRequestCoder.GadgetRequestInfo gadgetRequestInfo, Device device, UserIdentity userIdentity) {
		this.source = Source.APP;
		this.gadgetRequestInfo = gadgetRequestInfo;
		this.device = device;
		this.userIdentity = userIdentity;
	}


	/**
	 * An SMS context carries only the session id. Gadget info, device and identity stay null.
	 */
	public AnalyticsContext(String sessionId) {
		this.source = Source.SMS;
		this.sessionId = sessionId;
	}


	/**
	 * All fields except source start as null. Phone number and gateway can be set afterwards
	 * through their setters.
	 */
	public AnalyticsContext(Source source) {
		this.source = source;
	}


	public static AnalyticsContext getCurrent() {
		return contexts.get();
	}


	public static void setThreadContext(AnalyticsContext analyticsContext) {
		contexts.set(analyticsContext);
	}

	public static void clearThreadContext() {
		contexts.remove();
	}


	public Source getSource() {
		return this.source;
	}


	public GadgetAPIRequestCoder.GadgetRequestInfo getGadgetRequestInfo() {
		return this.gadgetRequestInfo;
	}




	public Device getDevice() {
		return this.device;
	}


	public UserIdentity getUserIdentity() {
		return this.userIdentity;
	}


	public String getPhoneNumber() {
		return this.phoneNumber;
	}


	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}


	public String getGateway() {
		return this.gateway;
	}


	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public String getSessionId() {
		return sessionId;
	}



}
