/*
 * Builds the claim set of an identity token as one JSON object. Setters fill up to four nested
 * identity objects (user, device, application and analytics) from user, client and application
 * records. toJSON then joins them with the issuer, expiration and client id read through the
 * parent class's getters, plus this class's own issue time. Each setter replaces its whole nested
 * object rather than merging into it. The issue time is stamped when the token is constructed and
 * can be overwritten with setIssueTime before toJSON is called.
 */
package com.ralsalor.authorization.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ibm.json.java.JSONObject;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.authorization.dao.ClientInstance;
import com.ralsalor.common.type.Environment;
import com.ralsalor.server.auth.api.UserIdentity;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class IdToken extends JWTToken {

	/**
	 * One Gson instance is shared by every token; it is used only to turn user attribute maps into
	 * JSON text.
	 */
	private static final Gson GSON = new GsonBuilder().create();
	/**
	 * Whole seconds, written as the iat claim.
	 */
	private long issueTime;
	private JSONObject userIdentity;        // From imf.user
	private JSONObject deviceIdentity;      // From imf.device
	private JSONObject appIdentity;         // From imf.application
	private JSONObject analyticsIdentity;   // From imf.analytics
	
	public IdToken() {
		// Integer division drops the milliseconds, so 2999 ms becomes 2 seconds.
		setIssueTime(System.currentTimeMillis()/1000);
	}

	public long getIssueTime() {
		return issueTime;
	}
	
	public void setIssueTime(long issueTime) {
		this.issueTime = issueTime;
	}

	public JSONObject getUserIdentity() {
		return userIdentity;
	}
	
	/**
	 * Private raw setter; callers go through the overload below, which builds the object.
	 */
	private void setUserIdentity(JSONObject userIdentity) {
		this.userIdentity = userIdentity;
	}
	
	/**
	 * The user's name goes under id and the realm under authBy, and the display name is added only
	 * when it is non-empty. Attributes are written as a single JSON string made by Gson, not as a
	 * nested object, and are left out when the map is null or empty.
	 */
	public void setUserIdentity(String userRealm, UserIdentity userIdentity) {
		JSONObject json = new JSONObject();
		json.put(TokenConstants.USER_IDENTITY_PROPERTY_ID, userIdentity.getName());
		String displayName = userIdentity.getDisplayName();
		if(!StringUtils.isEmpty(displayName)) {
			json.put(TokenConstants.USER_IDENTITY_PROPERTY_DISPLAY_NAME, displayName);
		}
		json.put(TokenConstants.USER_IDENTITY_PROPERTY_REALM, userRealm);
		Map<String, Object> attributes = userIdentity.getAttributes();
		if(attributes != null && !attributes.isEmpty()) {
			json.put(TokenConstants.USER_IDENTITY_PROPERTY_ATTRIBUTES, GSON.toJson(attributes));
		}
		setUserIdentity(json);
	}
	
	public JSONObject getDeviceIdentity() {
		return deviceIdentity;
	}
	
	public void setDeviceIdentity(ClientInstance clientInstance) {
		// Takes the platform from the client's environment, so both clientInstance and its
		// environment must be non-null.
		setDeviceIdentity(clientInstance.getDeviceId(), clientInstance.getEnvironment().getDevicePlatform(), clientInstance.getDeviceModel(), clientInstance.getDeviceOs());
	}
	
	public void setDeviceIdentity(String deviceId, String devicePlatform, String deviceModel, String deviceOs) {
		JSONObject devicePayload = new JSONObject();
		devicePayload.put(DEVICE_IDENTITY_PROPERTY_ID, deviceId);
		devicePayload.put(DEVICE_IDENTITY_PROPERTY_PLATFORM, devicePlatform);
		devicePayload.put(DEVICE_IDENTITY_PROPERTY_MODEL, deviceModel);
		devicePayload.put(DEVICE_IDENTITY_PROPERTY_OS_VERSION, deviceOs);
		this.deviceIdentity = devicePayload;
	}
	
	public JSONObject toJSON() {
		JSONObject token = new JSONObject();
		token.put(ISSUER_ATTRIBUTE, getIssuer());
		token.put(EXPIRATION_ATTRIBUTE, getExpiration());
		token.put(ISSUE_TIME_ATTRIBUTE, issueTime);
		// The subject is id:realm:clientId; user alice in realm R with client c1 gives alice:R:c1,
		// and with no user identity it is ::c1.
		StringBuilder subject = new StringBuilder();
		if(userIdentity != null) {
			token.put(USER_IDENTITY_ATTRIBUTE, userIdentity);
			subject.append(userIdentity.get(USER_IDENTITY_PROPERTY_ID));
			subject.append(":");
			subject.append(userIdentity.get(USER_IDENTITY_PROPERTY_REALM));
		} else {
			subject.append(":");
		}
		subject.append(":");
		subject.append(getClientId());
		token.put(SUBJECT_ATTRIBUTE, subject.toString());
		// Device, application and analytics entries are put even when their setters were never
		// called.
		token.put(DEVICE_IDENTITY_ATTRIBUTE, deviceIdentity);
		token.put(APPLICATION_IDENTITY_ATTRIBUTE, appIdentity);
		token.put(ANALYTICS_IDENTITY_ATTRIBUTE, analyticsIdentity);
		return token;
	}

	public JSONObject getAppIdentity() {
		return appIdentity;
	}
	
	public void setAppIdentity(RalsalorApplicationEnvironmentRuntime applicationEnvironmentRuntime) {
		Environment environment = applicationEnvironmentRuntime.getEnvironment();
		// The runtime's name serves as the application id.
		String appId = applicationEnvironmentRuntime.getName();
		setAppIdentity(appId, applicationEnvironmentRuntime.getVersion(), environment);
	}

	public void setAppIdentity(String appId, String appVersion, Environment environment) {
		JSONObject appPayload = new JSONObject();
		appPayload.put(APPLICATION_IDENTITY_PROPERTY_ID, appId);
		appPayload.put(APPLICATION_IDENTITY_PROPERTY_VERSION, appVersion);
		// Only the environment's id is stored, so environment must be non-null.
		appPayload.put(APPLICATION_IDENTITY_PROPERTY_ENVIRONMENT, environment.getId());
		this.appIdentity = appPayload;
	}
	
	public JSONObject getAnalyticsIdentity() {
		return analyticsIdentity;
	}

	/**
	 * Writes the same name, version and environment id as setAppIdentity(runtime), but under the
	 * analytics claim.
	 */
	public void setAnalyticsIdentity(RalsalorApplicationEnvironmentRuntime applicationEnvironmentRuntime) {
		JSONObject analyticsPayload = new JSONObject();			
		analyticsPayload.put(ANALYTICS_IDENTITY_PROPERTY_ID, applicationEnvironmentRuntime.getName());
		analyticsPayload.put(ANALYTICS_IDENTITY_PROPERTY_VERSION, applicationEnvironmentRuntime.getVersion());
		analyticsPayload.put(ANALYTICS_IDENTITY_PROPERTY_ENVIRONMENT, applicationEnvironmentRuntime.getEnvironment().getId());
		this.analyticsIdentity = analyticsPayload;
	}

}
