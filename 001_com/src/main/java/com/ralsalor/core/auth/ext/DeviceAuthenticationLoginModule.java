package com.ralsalor.core.auth.ext;

import com.ibm.json.java.JSONObject;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.RalsaLorAuthLoginModule;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An abstract login module that handles typical required functionality of a
 * relationship (ie, between a configured authenticator and an automatically
 * associated instance of a login module). In particular, it automatically
 * fills in mobile client data given an application descriptor and also
 * serves as the principle across a single session.
 */
@DeviceSSO(supported=false)
public abstract class DeviceAuthenticationLoginModule implements RalsaLorAuthLoginModule {
	
	private static final long serialVersionUID = -4396647447763550235L;
	
	private static final String APPLICATION = "app";
	private static final String DEVICE_PARAM = "device";

	public static final String MOBILE_CLIENT_DATA_PARAM = "mobileClientData";
	
	private String deviceId;
	private HashMap<String, Serializable> attributes;
	
	/**
	 * Initializes a login module with the given payload
	 * @param payload Payload containing information required for initialization (must contain device and app data)
	 * @param extensionAttributes Extraneous (optional) attributes used for further client differentiation 
	 * @return Success/Failure result of initialization
	 */
	protected boolean loginFrom(JSONObject payload, JSONObject extensionAttributes) {
		// A device or app entry that is not a JSON object throws ClassCastException instead of
		// returning false.
		Device device = Device.getFrom((JSONObject) payload.get(DEVICE_PARAM));
		Application application = Application.getFrom((JSONObject) payload.get(APPLICATION));
		MobileClientData mobileClientData = new MobileClientData(device, application);
		
		// The device id becomes both the user id and the display name in createIdentity.
		deviceId = mobileClientData.getDevice().getId();

		attributes = new HashMap<String, Serializable>();
		
		attributes.put(MOBILE_CLIENT_DATA_PARAM, mobileClientData);
		
		// Only string keys are copied. Their values must be Serializable or a ClassCastException
		// is thrown. They are added after the mobile client data, so a key named
		// "mobileClientData" replaces it.
		if (extensionAttributes != null && ! extensionAttributes.isEmpty()) {
			for (Object key : extensionAttributes.keySet()) {
				if (key instanceof String) {
					String name = (String) key;
					attributes.put(name, (Serializable) extensionAttributes.get(name));
				}
			}
		}
		
		// The above calls will throw a ClassCastException upon failure
		return true;
	}
	
	@Override
	public void logout() {
		cleanup();
	}

	@Override
	public void abort() {
		cleanup();
	}
	
	/**
	 * Performs necessary clean up of the Login module
	 */
	private void cleanup() {
		// After this, createIdentity fails until loginFrom runs again, because attributes is null.
		deviceId = null;
		attributes = null;
	}
	
	@Override
	public UserIdentity createIdentity(String loginModuleName) {
		// The attributes are copied, so later changes to the identity's map do not reach this
		// module. A null map, before login or after cleanup, throws NullPointerException.
		return new UserIdentity(loginModuleName, deviceId, deviceId, null, new HashMap<String, Object>(attributes), null);
	}

	@Override
	public void init(Map<String, String> options) throws MissingConfigurationOptionException {}
	
	@Override
	public DeviceAuthenticationLoginModule clone() throws CloneNotSupportedException {
		// This is a shallow clone, so the clone shares the attributes map.
		return (DeviceAuthenticationLoginModule) super.clone();
	}

}
