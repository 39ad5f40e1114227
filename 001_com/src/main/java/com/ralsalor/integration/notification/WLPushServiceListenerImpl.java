/*
 * Connects the push library's listener callbacks to the surrounding server. Its getters capture
 * the current thread's project and authentication context, setProjectLocalAndAuthenticationContext
 * installs given values on the running thread, and clearContext removes both. Unsubscribe events
 * are routed to the adapter event source named in the user JSON. Notification activity is passed
 * to the reports service, and SMS gateway settings are read from bundle resources.
 */
package com.ralsalor.integration.notification;

import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.core.PushServiceListener;
import com.ibm.pushworks.server.notification.sms.SMSConfiguration;
import com.ibm.pushworks.server.notification.sms.jaxb.Gateway;
import com.ralsalor.common.constants.WlPlatformVersion;
import com.ralsalor.common.util.GeneralUtil;
import com.ralsalor.core.auth.impl.AuthenticationContext;
import com.ralsalor.core.bundle.CoreServiceManager;
import com.ralsalor.integration.model.Adapter;
import com.ralsalor.integration.services.api.AdapterManager;
import com.ralsalor.server.bundle.api.RalsalorBundles;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;
import com.ralsalor.server.integration.api.EventSourceQName;
import com.ralsalor.server.report.api.GadgetReportsService;
import com.ralsalor.server.util.ProjectLocal;

import java.io.InputStream;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

public class WLPushServiceListenerImpl implements PushServiceListener {
	/**
	 * Set by Spring through the setter below; getEventSource uses it to find adapters.
	 */
	private AdapterManager adapterMgr;

	@Autowired
	public void setAdapterManager(AdapterManager adapterManager) {
		this.adapterMgr = adapterManager;
	}

	@Override
	public Object getProjectLocal() {
		return ProjectLocal.get();
	}

	@Override
	public Object getAuthenticationContext() {
		return AuthenticationContext.getCurrentContext();
	}

	@Override
	public void setProjectLocalAndAuthenticationContext(Object projectLocal,	Object authenticationContext) {
		// The type checks skip null and objects of any other class, leaving the current thread's
		// value as it was.
		if(projectLocal instanceof ProjectLocal){
			ProjectLocal.set((ProjectLocal)projectLocal);
		}
		if(authenticationContext instanceof AuthenticationContext){
			AuthenticationContext.setThreadContext((AuthenticationContext)authenticationContext);
		}
	}

	@Override
	public void clearContext() {
		ProjectLocal.unset();
		AuthenticationContext.clearThreadContext();
	}

	@Override
	public void onUnsubscribe(JSONObject userJSON, JSONObject deviceJSON, boolean callUserUnsubscribe) {
		// The tagName field holds a qualified event-source name; if the adapter or its event
		// source is not found, the unsubscribe is dropped silently.
		EventSource eventSource = getEventSource((String)userJSON.get("tagName"));
		if (eventSource == null) {
			return;
		}
		eventSource.onUnsubscribeCallback(userJSON, deviceJSON, callUserUnsubscribe);
	}

	@Override
	public void logNotificationActivity(String destNumber, String senderId, String eventSource, String applicationName,	String subscriptionProperties, String mediator, int messageCount) {
		// Any exception from reporting is swallowed, and a missing reports service means nothing
		// is logged, so reporting never affects sending.
		try{
			GadgetReportsService reportsService = CoreServiceManager.getGadgetsReportService();
			if(reportsService != null){
				reportsService.logNotificationActivity(destNumber, senderId, eventSource, applicationName, subscriptionProperties, mediator, messageCount);
			}
		} catch(Exception e){
			// Ignore exceptions
		}
	}

	private EventSource getEventSource(String eventSourceName){
		EventSourceQName name = EventSourceQName.parse(eventSourceName);
		Adapter adapter = adapterMgr.getAdapter(name.getAdapterName());
		return adapter == null ? null : adapter.getEventSources().get(name.getEventSourceName());
	}

	@Override
	public Gateway get2WaySMSGateway(String gwId) {
		// The configuration is read from the bundles again on every call, and all matching
		// resources are combined into one blob before parsing.
		Collection<InputStream> resources = RalsalorBundles.getInstance().lookupInBundles("conf/SMSConfig.xml");
		byte[] fileBlob = GeneralUtil.getFileBlobForPush(resources);
		SMSConfiguration smsConfig = new SMSConfiguration(fileBlob);
		return smsConfig.getGateway(gwId);
	}

	@Override
	public String getContextPath() {
		return RalsalorConfiguration.getInstance().getContextPath();
	}

	@Override
	public String getWLPlatformVersion() {
		return WlPlatformVersion.getInstance().getVersion().toString();
	}
}
