/*
 * Records an analytics activity by passing its type and the client device context, both through
 * WLServerImpl's shared JavaScript integration library.
 */
package com.ralsalor.adapters.rest.api.impl;

import com.ralsalor.adapters.rest.api.AnalyticsAPI;

import org.springframework.beans.factory.annotation.Autowired;

public class AnalyticsImpl implements AnalyticsAPI {
	
	@Autowired
	private WLServerImpl serverAPI;
	

	@Override
	public void logActivity(String activityType) {
		serverAPI.getJsIntegrationLib().logActivity(activityType, serverAPI.getJsIntegrationLib().getClientDeviceContext());
	}

}
