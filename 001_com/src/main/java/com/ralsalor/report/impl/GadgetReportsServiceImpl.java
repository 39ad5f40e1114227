/*
 * Reports gadget and notification activity to the analytics SDK. When raw export is on, it also
 * writes raw rows through the injected DAOs. loadProperties must run before the log methods for
 * the raw-export flag to follow configuration. Activities listed in KNOWN_ACTIVITIES become
 * network transaction events; any other activity becomes a custom data event carrying the activity
 * text. SDK failures are logged at debug level, while errors from the DAOs reach the caller.
 */
package com.ralsalor.report.impl;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.AnalyticsSDK;
import com.ibm.mobile.analytics.sdk.InvalidEventException;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;
import com.ibm.mobile.analytics.sdk.model.CustomData;
import com.ibm.mobile.analytics.sdk.model.EventReport;
import com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions;
import com.ibm.mobile.analytics.sdk.model.ServerPushNotifications;
import com.ralsalor.analytics.AnalyticsUtils;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;
import com.ralsalor.server.report.api.GadgetReportsService;

import java.util.Calendar;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

public class GadgetReportsServiceImpl implements GadgetReportsService {
	
	private static final RalsalorServerLogger logger = 
								new RalsalorServerLogger(GadgetReportsServiceImpl.class, RalsalorLogger.MessagesBundles.CORE);
	/**
	 * A field equal to this marker, or null, is sent to the SDK as null.
	 */
	private static final String UNKNOWN = "UNKNOWN";
	
	@Autowired
	private AnalyticsSDK analyticsSDK;
	
	private GadgetReportsDAO gadgetReportsDao;
	private NotificationReportsDAO notificationReportsDao;
	/**
	 * Defaults to false, so no raw rows are written until loadProperties reads
	 * "reports.exportRawData" as true.
	 */
	private boolean produceRawData;

	public void setReportsDao(GadgetReportsDAO dao) {
		gadgetReportsDao = dao;
	}
	
	public void setNotificationReportsDao(NotificationReportsDAO notificationReportsDao){
		this.notificationReportsDao = notificationReportsDao;
	}
	
	public void loadProperties(){
		//load raw report configuration
		RalsalorConfiguration configuration = RalsalorConfiguration.getInstance();
		produceRawData = configuration.getBooleanProperty("reports.exportRawData");
		logger.info("loadProperties",produceRawData ? Messages.logger.appRawReportsAreEnabled : Messages.logger.appRawReportsAreDisabled);

	}
	
	@Override
	public void logGadgetActivity(String gadgetName, String gadgetVersion, String environment,
			String activity, String source, String adapter, String procedure,
			Long responseTime, String trackingId, String useragent, String sessionId,
			String ipAddress, String deviceId, String deviceOs,
			String deviceModel, String path, JSONObject event, JSONObject deviceContext, JSONObject applicationContext) {

			EventReport eventToReport = null;
			try{	
				// Known activities carry adapter, procedure, tracking id, user agent, session and
				// client IP. Other activities carry only the app and device fields plus the
				// activity text.
				if (KNOWN_ACTIVITIES.contains(activity)) {
					ServerNetworkTransactions networkTransaction = new ServerNetworkTransactions();
					networkTransaction.setTimestamp(new Date(System.currentTimeMillis()));
					// For example, gadgetName "UNKNOWN" becomes null and "Bank" stays "Bank". Note
					// that environment fills the OS field, while deviceOs fills the OS version
					// field.
					networkTransaction.setMfpAppName(gadgetName != null && ! gadgetName.equals(UNKNOWN) ? gadgetName : null);
					networkTransaction.setMfpAppVersion(gadgetVersion != null &&! gadgetVersion.equals(UNKNOWN) ? gadgetVersion : null);
					networkTransaction.setDeviceID(deviceId != null && ! deviceId.equals(UNKNOWN) ? deviceId : null );
					networkTransaction.setDeviceOS(environment != null && ! environment.equals(UNKNOWN) ? environment : null);
					networkTransaction.setDeviceOSversion(deviceOs != null && ! deviceOs.equals(UNKNOWN) ? deviceOs : null);
					networkTransaction.setDeviceModel(deviceModel != null && ! deviceModel.equals(UNKNOWN) ? deviceModel : null);
					networkTransaction.setAdapterName(adapter != null && ! adapter.equals(UNKNOWN) ? adapter : null);
					networkTransaction.setProcedureName(procedure != null && ! procedure.equals(UNKNOWN) ? procedure : null);
					networkTransaction.setTrackingID(trackingId != null && ! trackingId.equals(UNKNOWN) ? trackingId : null);
					networkTransaction.setUserAgent(useragent != null && ! useragent.equals(UNKNOWN) ? useragent : null);
					networkTransaction.setSessionID(sessionId != null && ! sessionId.equals(UNKNOWN) ? sessionId : null);
					networkTransaction.setDeviceIpAddress(ipAddress != null && ! ipAddress.equals(UNKNOWN) ? ipAddress : null);
					networkTransaction.setServerIpAddress(AnalyticsUtils.getServerIPAddress());
					eventToReport = networkTransaction;
				} else {
					CustomData customData = new CustomData();
					customData.setTimestamp(new Date(System.currentTimeMillis()));
					customData.setMfpAppName(gadgetName != null && ! gadgetName.equals(UNKNOWN) ? gadgetName : null);
					customData.setMfpAppVersion(gadgetVersion != null &&! gadgetVersion.equals(UNKNOWN) ? gadgetVersion : null);
					customData.setDeviceID(deviceId != null && ! deviceId.equals(UNKNOWN) ? deviceId : null );
					customData.setDeviceOS(environment != null && ! environment.equals(UNKNOWN) ? environment : null);
					customData.setDeviceOSversion(deviceOs != null && ! deviceOs.equals(UNKNOWN) ? deviceOs : null);
					customData.setDeviceModel(deviceModel != null && ! deviceModel.equals(UNKNOWN) ? deviceModel : null);
					customData.setServerIpAddress(AnalyticsUtils.getServerIPAddress());
					// The activity text travels under the custom key "$logActivity", because
					// custom data events have no activity field.
					customData.addCustomData("$logActivity", activity);
					eventToReport = customData;
				}
				
			}catch(AnalyticArgumentException e){
				e.printStackTrace();
			}
			
			if(logger.isDebugEnabled() && eventToReport != null){
				logger.debug("logGadgetActivity", eventToReport.getClass().getSimpleName());
			}
			
			
			// Any exception from the SDK is only logged, so the raw-data write below still runs.
			try{
				analyticsSDK.reportEvent(eventToReport);
			}catch(Exception e){
				logger.debug("logGadgetActivity","Failed to report analytic event due to: " + e.getMessage());
			}
		
			
		
		// The raw row gets the server's current time. A ReportsRuntimeException from the DAO
		// propagates to the caller.
		if(produceRawData){
			gadgetReportsDao.logGadgetActivity(
				Calendar.getInstance(),
				gadgetName, gadgetVersion, environment,
				activity, source, adapter, procedure, useragent, sessionId,
				ipAddress, deviceId, deviceOs, deviceModel, event, deviceContext,
				applicationContext);
		}
	}

	@Override
	public void logNotificationActivity(String destNumber, String senderId, String eventSource,
			String applicationName, String subscriptionProperties,
			String mediator, int messageCount) {
		
		
			
			// If any setter rejects its argument, the catch sets notification to null and nothing
			// is reported to the SDK.
			ServerPushNotifications notification = new ServerPushNotifications();
			
			try{
				notification.setDestNumber(destNumber);
				notification.setTimestamp(new Date(System.currentTimeMillis()));
				notification.setSenderID(senderId);
				notification.setEventSource(eventSource);
				notification.setMfpAppName(applicationName);
				notification.setSubscriptionProperties(subscriptionProperties);
				notification.setMediator(mediator);				
				notification.setMessageCount((long)messageCount);
			}catch(AnalyticArgumentException e){
				e.printStackTrace();
				notification = null;
			}
			
			
			// Only InvalidEventException is caught here. Any other exception from reportEvent
			// propagates and skips the raw write.
			try{
				if(notification != null){
					analyticsSDK.reportEvent(notification);
				}
			}catch(InvalidEventException e){
				logger.debug("logNotificationActivity","Failed to report analytic event due to: " + e.getMessage());
			}
			
		
		
		// This writes the same fields to the raw store, stamped with the current server time.
		if(produceRawData){
			notificationReportsDao.logNotificationActivity(
				Calendar.getInstance(),
				destNumber,
				senderId,
				eventSource,
				applicationName,
				subscriptionProperties,
				mediator,
				messageCount);
		}
	}
}
