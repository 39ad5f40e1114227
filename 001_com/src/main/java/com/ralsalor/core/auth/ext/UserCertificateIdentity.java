/*
 * Holds one user's name, display name, attributes, roles, credentials and device and app ids for
 * certificate flows, turning null names into "" and null collections into empty ones. Collections
 * passed in that are not null are stored by reference. createUserIdentityForRealm copies this data
 * into a UserIdentity for a given realm and adds provenance attributes. createJSONObject
 * serializes the ids, the name, the display name and the attributes.
 */
package com.ralsalor.core.auth.ext;

import com.ibm.json.java.JSONObject;
import com.ralsalor.server.auth.api.UserIdentity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class UserCertificateIdentity {
	
	private final static String ATTRIBUTE_DEVICE_ID = "deviceId";
	private final static String ATTRIBUTE_APP_ID = "appId";
	
	private String userName;
	private String userDisplayName;
	private Map<String, Object> userAttributes;
	private Set<String> userRoles;
	private Object userCredentials;
	private String deviceId;
	private String appId;
	/**
	 * Attribute key under which createUserIdentityForRealm stores a certificate serial number.
	 */
	private final String CERTIFICATE_SERIAL_NUMBER = "user_certificate_serial_number";
		
	/**
	 * A null UserIdentity gives an empty name and empty collections but keeps the given ids.
	 */
	public UserCertificateIdentity(UserIdentity user_identity, String device_id, String app_id) {
		
		if( user_identity == null ) {
			init(null, null, null, null, null, device_id, app_id);
		} else { 
			init(
				user_identity.getName(), user_identity.getDisplayName(), user_identity.getAttributes(),
				user_identity.getRoles(), user_identity.getCredentials(), device_id, app_id);
		}
	}
	
	
	public UserCertificateIdentity(String user_name, String user_display_name,
			Map<String, Object> user_attributes, Set<String> user_roles, Object user_credentials,
			String device_id, String app_id) {
		init(user_name, user_display_name, user_attributes, user_roles, user_credentials, device_id, app_id);
	}
	
	
	private void init(String user_name, String user_display_name, Map<String, Object> user_attributes, Set<String> user_roles,
			Object user_credentials, String device_id, String app_id) {
		
		this.userName = user_name;
		this.userDisplayName = user_display_name;
		this.userAttributes = user_attributes;
		this.userRoles = user_roles;
		this.userCredentials = user_credentials;
		
		// Credentials and ids may stay null; the other four fields are never null after this.
		this.userName = userName == null ? "" : userName;
		this.userDisplayName = userDisplayName == null ? "" : userDisplayName;
		this.userAttributes = userAttributes == null ? new HashMap<String, Object>() : userAttributes;
		this.userRoles = userRoles == null ? new HashSet<String>() : userRoles;
		
		this.deviceId = device_id;
		this.appId = app_id;
	}
	
	
	
	protected final UserIdentity createUserIdentityForRealm(
		String realm_name, String serialCertificateNumber, boolean established_via_certificate, boolean reverse_proxy) {
		
		// Copying keeps the keys added below out of userAttributes.
		HashMap<String, Object> fullAttributes = new HashMap<String, Object>(userAttributes);
		
		if(deviceId != null) {
			fullAttributes.put(ATTRIBUTE_DEVICE_ID, deviceId);
		}
		
		if(appId != null) {
			fullAttributes.put(ATTRIBUTE_APP_ID, appId);
		}
		
		if( serialCertificateNumber != null ) {
			fullAttributes.put(CERTIFICATE_SERIAL_NUMBER, serialCertificateNumber);
		}
		
		// Written after the copied attributes, so these two keys replace any same-named attribute.
		// For example, true stores "certificate" and false stores "dependent_realm".
		fullAttributes.put("identityEstablished", established_via_certificate ? "certificate" : "dependent_realm");
		fullAttributes.put("reverseProxy", reverse_proxy);
		

		return new UserIdentity(
			realm_name,
			userName,
			userDisplayName,
			userRoles,
			fullAttributes,
			userCredentials);
	}
	
	
	
	
	
	/**
	 * Roles and credentials are left out; the ids are written even when they are null.
	 */
	protected JSONObject createJSONObject() {
		JSONObject root = new JSONObject();
		
		root.put(ATTRIBUTE_APP_ID, appId);
		root.put(ATTRIBUTE_DEVICE_ID, deviceId);
		
		
		JSONObject userIdentityJSON = new JSONObject();
		userIdentityJSON.put("userName", userName);
		userIdentityJSON.put("displayName", userDisplayName);
		
		JSONObject userAttributesJSON = new JSONObject();
		Iterator<String> iter = userAttributes.keySet().iterator();
		while( iter.hasNext() ) {
			String key = iter.next();
			userAttributesJSON.put(key, userAttributes.get(key));
		}
		userIdentityJSON.put("attributes", userAttributesJSON);

		root.put("userIdentity", userIdentityJSON);
		
		return root;
	}
	
	
	
	
	public final String getUserName() {
		return userName;
	}


	public final String getUserDisplayName() {
		return userDisplayName;
	}


	public final Map<String, Object> getUserAttributes() {
		return userAttributes;
	}


	public final Object getUserCredentials() {
		return userCredentials;
	}


	public final Set<String> getUserRoles() {
		return userRoles;
	}


	public final String getDeviceId() {
		return deviceId;
	}
	

	public final String getAppId() {
		return appId;
	}
}
