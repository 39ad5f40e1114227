/*
 * Turns the authentication data map into a device identity. login copies the two device ids and
 * the alert array stored under the TrusteerAuthenticator key constants and never rejects.
 * createIdentity then builds a UserIdentity named by the device id, with the other device id and
 * the alerts as attributes.
 */
package com.ralsalor.core.auth.ext;

import com.ibm.json.java.JSONArray;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.RalsaLorAuthLoginModule;

import java.util.HashMap;
import java.util.Map;

@DeviceSSO(supported=true)
public class TrusteerLoginModule implements RalsaLorAuthLoginModule{


	private static final long serialVersionUID = 5334260629337828581L;
	
	private String trusteerDeviceId;
	private String ralsalorDeviceId;
	private JSONArray alerts;
	
	@Override
	public boolean login(Map<String, Object> authenticationData) {
		// Absent keys leave the fields null; a value of another type throws ClassCastException.
		this.trusteerDeviceId = (String)authenticationData.get(TrusteerAuthenticator.TRUSTEER_DEVICE_ID);
		this.ralsalorDeviceId = (String)authenticationData.get(TrusteerAuthenticator.DEVICE_ID);
		this.alerts = (JSONArray)authenticationData.get(TrusteerAuthenticator.ALERTS);
		return true;
	}

	@Override
	public void logout() {
		
	}

	@Override
	public void abort() {
		
	}

	@Override
	public UserIdentity createIdentity(String loginModule) {
		HashMap<String, Object> attributes = new HashMap<String, Object>();
		attributes.put(TrusteerAuthenticator.TRUSTEER_DEVICE_ID, this.trusteerDeviceId);
		attributes.put(TrusteerAuthenticator.ALERTS, this.alerts);
		// The device id fills both the second and third arguments.
		return new UserIdentity(loginModule,this.ralsalorDeviceId, this.ralsalorDeviceId, null, attributes, null);
	}

	@Override
	public void init(Map<String, String> options)
			throws MissingConfigurationOptionException {
	}

	@Override
	public RalsaLorAuthLoginModule clone() throws CloneNotSupportedException {
	    // Object.clone copies field references, so the clone shares the alerts array.
	    return (RalsaLorAuthLoginModule)super.clone();
	}

}
