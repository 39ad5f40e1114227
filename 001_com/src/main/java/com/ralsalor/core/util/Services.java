/*
 * Static accessors that fetch platform services on each call, mostly by bean name from the bean
 * factory returned by RssBrokerUtils, with the widget service obtained through GadgetUtils
 * instead; nothing is cached here, so every call repeats the lookup.
 */
package com.ralsalor.core.util;

import com.ibm.pushworks.server.core.api.PushService;
import com.ralsalor.applications.api.ApplicationManagementService;
import com.ralsalor.core.auth.api.AuthenticationService;
import com.ralsalor.core.auth.impl.LoginConfigurationService;
import com.ralsalor.gadgets.api.WidgetService;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.integration.services.api.BeaconService;
import com.ralsalor.integration.services.api.PlatformUsageService;

public class Services {

	/**
	 * Delegates entirely to GadgetUtils, so how the widget service is found is decided there.
	 */
	public static WidgetService getWidgetService() {
		return GadgetUtils.getWidgetService();
	}
	
	/**
	 * The login configuration is reached through the authentication service bean rather than
	 * looked up under a name of its own.
	 */
	public static LoginConfigurationService getLoginService() {
		AuthenticationService authenticationService =
			(AuthenticationService) RssBrokerUtils.getBeanFactory().getBean("ralsalorAuthenticationService");
		LoginConfigurationService loginConfigurationService = authenticationService.getLoginConfigurationService();
		return loginConfigurationService;
	}
	
	public static AuthenticationService getAuthService() {
		AuthenticationService authenticationService =
				(AuthenticationService) RssBrokerUtils.getBeanFactory().getBean("ralsalorAuthenticationService");
		return authenticationService;
	}

	public static ApplicationManagementService getApplicationManagementService() {
		return (ApplicationManagementService) RssBrokerUtils.getBeanFactory().getBean("applicationManagementService");
	}

	public static BeaconService getBeaconService() {
		return (BeaconService) RssBrokerUtils.getBeanFactory().getBean("beaconService");
	}

	public static PlatformUsageService getPlatformUsageService() {
		return (PlatformUsageService) RssBrokerUtils.getBeanFactory().getBean("platformUsageService");
	}

	/** The runtime's embedded push service (WLPushService). */
	public static PushService getPushService() {
		// Looked up by the interface's BEAN_ID constant instead of a literal bean name.
		return (PushService) RssBrokerUtils.getBeanFactory().getBean(PushService.BEAN_ID);
	}
}
