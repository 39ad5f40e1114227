package com.ralsalor.core.auth.ext;

import com.ibm.json.java.JSONObject;
import com.ralsalor.core.auth.api.AuthenticationService;
import com.ralsalor.core.auth.api.ProtectedResource;
import com.ralsalor.core.auth.impl.SecurityEntry;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.server.auth.api.UserIdentity;

import java.io.IOException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Map;

public class MobileClientData implements Serializable {
	
	private static final long		serialVersionUID		= 3818815263319934663L;
	
	private static final String		DEVICE_DETAILS_HEADER	= "device";
	
	private final Device			device;
	private final Application		application;
	
	public MobileClientData(Device device, Application application) {
		this.device = device;
		this.application = application;
	}
	
	public Device getDevice() {
		return device;
	}
	
	public Application getApplication() {
		return application;
	}
	
	private static UserIdentity getDeviceUserIdentity(ProtectedResource resource) {
		if (resource == null) {
			return null;
		}
		
		SecurityEntry deviceRealm = resource.getDeviceRealm();
		
		AuthenticationService authService = (AuthenticationService) RssBrokerUtils.getBeanFactory().getBean("ralsalorAuthenticationService");
		return deviceRealm == null ? null : authService.getIdentity(deviceRealm.getName());
	}
	
	public static MobileClientData getMobileClientDataFromUserIdentity(UserIdentity identity) {
		Map<String, Object> attributes = identity.getAttributes();
		
		try {
			MobileClientData mobileClientData = (MobileClientData) attributes.get("mobileClientData");
			
			if (mobileClientData == null) {
				throw new RuntimeException("Context contains a device realm, but the UserIdentity doesn't contain a MobileClientData object.");
			}
			
			return mobileClientData;
		} catch (ClassCastException e) {
			throw new RuntimeException(MessageFormat.format("UserIdentity attributes contain an unexpected object in the {0} key", "mobileClientData"), e);
		}
	}
	
	/**
	 * @return the ID of the current device, or null if no device is
	 *         available in the current context.
	 */
	public static String getContextDeviceId() {
		Device device = getContextDevice();
		return device == null ? null : device.getId();
	}
	
	/**
	 * @return the current device, or null if no device is available in the
	 *         current context.
	 */
	public static Device getContextDevice(ProtectedResource resource) {
		Device clientDevice = null;
		UserIdentity identity = getDeviceUserIdentity(resource);
		
		if (identity != null) { // the request was already mapped to identity
			clientDevice = getMobileClientDataFromUserIdentity(identity).getDevice();
		} else {
			// we're potentially prior to the identity mapping, check the header
			AuthenticationService authService = (AuthenticationService) RssBrokerUtils.getBeanFactory().getBean("ralsalorAuthenticationService");
			
			// the device header holds a JSON object
			String deviceHeader = authService.getCurrentRequest().getHeader(DEVICE_DETAILS_HEADER);
			
			if (deviceHeader != null) {
				JSONObject deviceJson;
				try {
					deviceJson = JSONObject.parse(deviceHeader);
				} catch (IOException e) {
					throw new RuntimeException("Unable to parse device header", e);
				}
				
				clientDevice = Device.getFrom(deviceJson);
			}
		}
		
		return clientDevice;
	}
	
	/**
	 * @return the current device, or null if no device is available in the
	 *         current context.
	 */
	public static Device getContextDevice() {
		AuthenticationService authService = (AuthenticationService) RssBrokerUtils.getBeanFactory().getBean("ralsalorAuthenticationService");
		ProtectedResource resource = authService.getCurrentResource();
		return getContextDevice(resource);
	}
	
}
