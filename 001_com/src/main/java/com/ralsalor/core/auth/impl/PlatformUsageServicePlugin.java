package com.ralsalor.core.auth.impl;

import com.ralsalor.core.auth.api.ProtectedResource;
import com.ralsalor.core.auth.ext.Device;
import com.ralsalor.core.auth.ext.MobileClientData;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.integration.services.api.PlatformUsageService;
import com.ralsalor.server.auth.api.UserIdentity;

/**
 * Tracks, per authentication context, whether the internal user name has been saved. Callers gate
 * saveInternalUserName with checkAndStartInternalUserNameProgress.
 */
public class PlatformUsageServicePlugin implements AuthenticationContextPlugin
{
	private volatile boolean internalUserNameSaveInProgress = false;
	private volatile boolean internalUserNameSaved = false;
	
	public static PlatformUsageServicePlugin getInstance()
	{
		AuthenticationServiceBean authService = (AuthenticationServiceBean) RssBrokerUtils.getBeanFactory().getBean("ralsalorAuthenticationService");
		return authService.getContextPlugin(PlatformUsageServicePlugin.class);
	}
	
	/**
	 * Saves only when both the device and the identity are present. Otherwise
	 * internalUserNameSaved stays false, so a later call can try again. The in-progress flag is
	 * always cleared.
	 */
	public void saveInternalUserName(LoginContext context, ProtectedResource resource) {
		try {
			Device device = MobileClientData.getContextDevice(resource);
			UserIdentity identity = context.getIdentity();
			if (device != null && identity != null) {
				String identityName = identity.getName();
				String deviceId = device.getId();				
				PlatformUsageService platformUsageService = (PlatformUsageService)RssBrokerUtils.getBeanFactory().getBean("platformUsageService");
				platformUsageService.saveInternalUserId(deviceId, identityName);
				internalUserNameSaved = true;
			}		
		}
		finally { // if something breaks, clear the in-progress flag so callers will not be skipped..
			internalUserNameSaveInProgress = false;
		}
	}

	@Override
	public void destroy() {	}

	@Override
	public void setAuthenticationContext(AuthenticationContext authenticationContext) {	}

	public boolean internalUsernameHasBeenSaved() {
		return internalUserNameSaved;
	}	

	/**
	 * Checks if save user name procedure is in progress. Used to prevent concurrent saving of user name.
	 * @return true if service should proceed with saving the user name
	 */
	public synchronized boolean checkAndStartInternalUserNameProgress() {
		// Returns false once a save has succeeded or while one is running. Returning true sets the
		// in-progress flag, which saveInternalUserName clears.
		if (internalUserNameSaveInProgress || internalUserNameSaved) 
		{
			return false;
		}
		else
		{			
			internalUserNameSaveInProgress = true;
			return true;
		}		
	}

}
