package com.ralsalor.analytics;

import com.ibm.mobile.analytics.sdk.AnalyticsSDK;
import com.ibm.mobile.analytics.sdk.internal.AnalyticsDataStore;
import com.ibm.mobile.analytics.sdk.internal.AnalyticsRESTDataStore;
import com.ibm.mobile.analytics.sdk.internal.EventReportContext;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.util.RssBrokerUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class AnalyticsSDKProvider {
	
	
    private static RalsalorServerLogger logger = new RalsalorServerLogger(AnalyticsSDKProvider.class, RalsalorLogger.MessagesBundles.BUILD_TOOLS_SERVER_BUNDLE);

	
	public static final String BEAN_ID = "analyticsSDKProvider";
	
	private String urlString = null;
	private String username = null;
	private String password = null;
		
	/**
	 * utility method to access the <code>AnalyticsSDK</code> instance
	 * 
	 * @return the Analytics SDK bean
	 */
	public AnalyticsSDK getAnalyticsSDK(){
		// Looks up the SDK bean by type on every call, with no caching. This requires the bean
		// factory, unlike the filter's null-tolerant lookup.
		return RssBrokerUtils.getBeanFactory().getBean(AnalyticsSDK.class);
	}
	
	/**
	 * create an Analytics SDK instance
	 * 
	 * @return new instance of the AnalyticsSDK
	 */
	public AnalyticsSDK createAnalyticsSDK(){
		
		// All checks below run even after one fails. Any single failure selects the no-op SDK.
		boolean requiredConfigurationPresent  = true;
		
		// check URL
		if (this.urlString==null || this.urlString.isEmpty()){
			requiredConfigurationPresent = false;
		}
		// check that the URL string is a valid URL
		URL url = null;
		// A non-empty string that cannot be parsed as a URL also counts as missing configuration.
		try {
			 url = new URL(this.urlString);
		} catch (MalformedURLException e) {
			// invalid URL was provided
			// leave it as null
			requiredConfigurationPresent = false;
		}
		
		// check username
		if (this.username==null || this.username.isEmpty()){
			requiredConfigurationPresent = false;
		}
		
		// check password
		if (this.password==null || this.password.isEmpty()){
			requiredConfigurationPresent = false;
		}
		
	
		
		// check if all required configurations exist -> create a rest-storing-AnalyticsSDK
		if (requiredConfigurationPresent){
			
			// Reached only when the URL parsed and both the user name and password are non-empty.
			AnalyticsSDK	sdkInstance = AnalyticsSDK.createInstance(AnalyticsRESTDataStore.getInstance(url, username,password));
			AnalyticsRESTDataStore.getInstance().attach(sdkInstance);
			
			return sdkInstance;
		} 
		
		// at least one required property is missing - create a none operational AnalyticsSDK
		return AnalyticsSDK.createInstance(new AnalyticsDataStore() {
			
			@Override
			public void storeEvent(EventReportContext eventReportContext) throws Exception {
				// required no-op method
			}

			@Override
			public void storeEvents(List<EventReportContext> eventReportContexts) throws Exception {
				// required no-op method
			}
		});
		
	}

	/**
	 * sets the analytics server URL
	 * @param urlString
	 */
	public void setUrlString(String urlString) {
		this.urlString = urlString;
	}

	/**
	 * sets the analytics server user name
	 * @param username
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * sets the analytics server password
	 * @param password
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	
}
