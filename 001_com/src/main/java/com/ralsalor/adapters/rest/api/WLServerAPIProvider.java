/*
 * Fetches the WLServerAPI bean from the RssBrokerUtils bean factory by BEAN_ID on every call.
 */
package com.ralsalor.adapters.rest.api;

import com.ralsalor.core.util.RssBrokerUtils;

public class WLServerAPIProvider {

	public static WLServerAPI getWLServerAPI() {
		return (WLServerAPI) RssBrokerUtils.getBeanFactory().getBean(WLServerAPI.BEAN_ID);
	}
}
