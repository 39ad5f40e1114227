package com.ralsalor.console.application;

import com.ralsalor.core.auth.api.AuthenticationService;
import com.ralsalor.core.auth.impl.LoginConfigurationService;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.gadgets.api.WidgetService;
import com.ralsalor.gadgets.utils.GadgetUtils;

public class Services {

	public static WidgetService getWidgetService() {
		return GadgetUtils.getWidgetService();
	}
	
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
}
