/*
 * Carries out the servlet's operations by reading fields from the request JSON and delegating to a
 * JavaScriptIntegrationLibraryImplementation, converting between JSON and Rhino Scriptable objects
 * in both directions. Log calls share performLogAction through a small callback. Session state is
 * a JSONWrapper kept per adapter in the adapter session. Push notifications are either passed
 * through as given or expanded into per-platform blocks.
 */
package com.ralsalor.integration.node;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.entities.PushSubscription;
import com.ralsalor.common.js.util.JSObjectConverter;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.integration.js.JavaScriptIntegrationLibraryImplementation;
import com.ralsalor.integration.model.AdapterSessionContainer;
import com.ralsalor.integration.notification.UserSubscription;
import com.ralsalor.integration.services.api.AdapterManager;
import com.ralsalor.integration.services.impl.DataAccessServiceImpl;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;
import com.ralsalor.server.integration.api.InvocationResult;
import com.ralsalor.server.integration.api.ProcedureQName;

import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.mozilla.javascript.Scriptable;

public class WLInterfaceImpl implements WLInterface {

	/**
	 * Each WLInterfaceImpl owns one library instance, and every operation goes through it.
	 */
	private JavaScriptIntegrationLibraryImplementation isIntegrationLibImpl = 
			new JavaScriptIntegrationLibraryImplementation();
	
	@Override
	public JSONObject getUserIdentity(JSONObject params) {
		// The realm comes from "realmName", and the converted result must be a JSON object for the
		// cast to hold.
		Scriptable userIdentityScriptable = isIntegrationLibImpl.getUserIdentity((String)params.get("realmName")); //$NON-NLS-1$
		return (JSONObject)JSObjectConverter.scriptableToJSON(userIdentityScriptable); 
	}

	@Override
	public JSONObject setUserIdentity(JSONObject params) {
		JSONObject res = new JSONObject();
		String realm = (String) params.get("realmName"); //$NON-NLS-1$
		// "identity" must be a JSON object; the reply is always {"status":"success"} once the
		// library call returns.
		Scriptable userIdentityScriptable = JSObjectConverter.jsonToScriptable((JSONObject) params.get("identity")); //$NON-NLS-1$
		isIntegrationLibImpl.setUserIdentity(realm, userIdentityScriptable);
		res.put("status", "success"); //$NON-NLS-1$
		return res;
	}

	@Override
	public JSONObject getRalsalorConfiguration(JSONObject params) {
		RalsalorConfiguration wlConfigInstance = RalsalorConfiguration.getInstance();
		Properties allProperties = wlConfigInstance.getAllProperties();
		JSONObject res = new JSONObject();
		// propertyNames also walks names that exist only in the Properties defaults, so those
		// appear in the result too.
		@SuppressWarnings("rawtypes") Enumeration propNames = allProperties.propertyNames();
		while(propNames.hasMoreElements()){
			String propName = (String)propNames.nextElement();
			String propValue = allProperties.getProperty(propName);
			try{
				// Empty values are kept as "" without resolution. A value whose resolution throws
				// is logged and left out: with a="" and b failing, the result holds only "a":"".
				propValue = propValue.equals("") ? "" :wlConfigInstance.parseStringValue(propValue); //$NON-NLS-1$
			}
			catch(Exception e){
				System.out.println("Failed to resolve value " + propValue + "for property name " + propName); //$NON-NLS-1$
				continue;
			}
			res.put(propName, propValue);
		}
		System.out.println("Result is ready"); //$NON-NLS-1$
		return res;
	}

	@Override
	public JSONObject invokeProcedure(JSONObject invocationData) {
		ProcedureQName qname = new ProcedureQName((String)invocationData.get("adapter"), (String)invocationData.get("procedure")); //$NON-NLS-1$
		// The servlet supplies this id from the request-id header. When that header was missing or
		// not numeric the value is null, unboxing throws NullPointerException, and the servlet
		// reports a 500.
		long requestId =  (Long)invocationData.get("requestId"); //$NON-NLS-1$
		System.out.println("Received requestId: " + requestId ); //$NON-NLS-1$
		JSONArray procedureParams = (JSONArray) invocationData.get("parameters"); //$NON-NLS-1$
		// A missing "parameters" entry is sent as an empty array.
		if(procedureParams == null) procedureParams = new JSONArray();
		InvocationResult res = isIntegrationLibImpl.getDataAccessService().invokeProcedure(qname, procedureParams, requestId);
		return res.toJSON();
	}

	@Override
	public JSONObject log(JSONObject params) {
		return performLogAction(params, new LogAction() {
			
			@Override
			public void act(String msg) {
				isIntegrationLibImpl.info(msg);				
			}
		});
	}
	
	@Override
	public JSONObject debug(JSONObject params) {
		return performLogAction(params, new LogAction() {
			
			@Override
			public void act(String msg) {
				isIntegrationLibImpl.debug(msg);				
			}
		});
	}

	@Override
	public JSONObject error(JSONObject params) {
		return performLogAction(params, new LogAction() {
			
			@Override
			public void act(String msg) {
				isIntegrationLibImpl.error(msg);				
			}
		});
	}

	/**
	 * A JSON object or array in "value" is formatted into text and a string is used as is, so
	 * other types fail the cast. The reply is always {"status":"success"}.
	 */
	public JSONObject performLogAction(JSONObject params, LogAction action) {
		Object value = params.get("value"); //$NON-NLS-1$
		String msg;
		
		if(value instanceof JSONArtifact){	
			msg = JSObjectConverter.toFormattedString(value);
		}
		else{
			msg  = (String) value;
		}
		action.act(msg);
		
		JSONObject res = new JSONObject();
		res.put("status", "success"); //$NON-NLS-1$
		return res;
	}
	
	/**
	 * Lets log, debug and error share one parsing path and differ only in the library level they
	 * call.
	 */
	private interface LogAction {
		void act(String msg);
	}

	@Override
	public JSONObject writeSessionState(final JSONObject params) {
		// The adapter comes from DataAccessServiceImpl's current procedure, which depends on the
		// context the servlet sets from the request-id header.
		String adapterName = DataAccessServiceImpl.getCurrentProcedure().getAdapter().getName();
		JSONWrapper jsonWrapper = AdapterSessionContainer.getSession().
				getOrCreateAdapterState(adapterName, JSONWrapper.class, new PrivilegedAction<JSONWrapper>() {
					
					@Override
					public JSONWrapper run() {
						return new JSONWrapper(params); 
					}
				});
		// Assigned unconditionally, so both a wrapper created just now and one stored by an
		// earlier write end up holding these params. The null return makes the servlet answer {}.
		jsonWrapper.json = params;
		return null;
	}

	@Override
	public JSONObject readSessionState(final JSONObject params) {
		String adapterName = DataAccessServiceImpl.getCurrentProcedure().getAdapter().getName();
		JSONWrapper jsonWrapper = AdapterSessionContainer.getSession().
				getOrCreateAdapterState(adapterName, JSONWrapper.class, new PrivilegedAction<JSONWrapper>() {
					
					@Override
					public JSONWrapper run() {
						// Before any write this stores and returns an empty object, so a first
						// read yields {}. The params are ignored.
						return new JSONWrapper(new JSONObject()); 
					}
				});
		return jsonWrapper.json;
	}
	
	/**
	 * A mutable holder, so a write can replace the JSON inside the stored session state without
	 * replacing the state object itself.
	 */
	private static class JSONWrapper{
		public JSONObject json;

		public JSONWrapper(JSONObject json) {
			this.json = json;
		}
		
	}

	@Override
	public JSONObject initEventSources(JSONObject params) {

		String adapterName = (String) params.get("adapterName"); //$NON-NLS-1$
		JSONObject eventSources = (JSONObject) params.get("eventSources"); //$NON-NLS-1$
		AdapterManager adapterManager = 
				(AdapterManager)RssBrokerUtils.getBeanFactory().getBean(
						"adapterManager"); //$NON-NLS-1$
		// Entries under "eventSources" that are not JSON objects are skipped. Each remaining one
		// is converted and registered on the adapter named by "adapterName".
		for (Object value : eventSources.values()) {
			if(!(value instanceof JSONObject)){
				continue;
			}
			Scriptable eventSource = JSObjectConverter.jsonToScriptable((JSONObject)value);
			isIntegrationLibImpl.createNodeEventSource(adapterManager.getAdapter(adapterName), eventSource);
		}
		return null;
	}

	@Override
	public JSONObject getUserNotificationSubscription(JSONObject params) {
		String eventSource = (String) params.get("eventSource"); //$NON-NLS-1$
		String userId = (String) params.get("userId"); //$NON-NLS-1$
		Scriptable userSubscriptions = isIntegrationLibImpl.getUserSubscription(eventSource, userId);
		return (JSONObject)JSObjectConverter.scriptableToJSON(userSubscriptions);
	}

	@Override
	public JSONObject notifyAllDevices(JSONObject params) {		
		String eventSource = (String) params.get("eventSource"); //$NON-NLS-1$
		String userId = (String) params.get("userId"); //$NON-NLS-1$
		// The library's subscription result is cast to UserSubscription so its raw device list can
		// be read.
		UserSubscription userSubscription = (UserSubscription) isIntegrationLibImpl.getUserSubscription(eventSource, userId);
		List<PushSubscription> devices = userSubscription.getDeviceSubscriptionsRaw();
		for (PushSubscription deviceSubscription : devices) 
		{
			// A separate notification is built for each device from the same "options".
			Scriptable notification = prepareNotification(deviceSubscription, params);
			isIntegrationLibImpl.submitNotification(notification, JSObjectConverter.jsonToScriptable(deviceSubscription));
		}
		return null;
	}

	private Scriptable prepareNotification(PushSubscription deviceSubscription, JSONObject params) {
		JSONObject options = (JSONObject)params.get("options"); //$NON-NLS-1$
		JSONObject notification;
		// With a "badge" key the options are expanded into per-platform blocks; without one they
		// are passed on unchanged. For example, {"alert":"Hi","badge":3} becomes APNS {badge 3,
		// alert Hi, payload {}, sound "", actionKey null}, GCM {alert Hi, badge 3, payload {},
		// sound ""}, SMS {text Hi} and MPNS {raw {payload {}}, toast null, tile {title Hi, count
		// 3}}.
		if(options.containsKey("badge")){ //$NON-NLS-1$
			notification = createNotification(options);
		}
		else{
			notification = options;
		}
		
		return JSObjectConverter.jsonToScriptable(notification);
	}
	
	private JSONObject creawteDefaultNotification(Object notificationText, Object badge, Object notificationPayload){
		JSONObject notification = new JSONObject();
		// A null payload becomes one empty object, and that same instance is placed under APNS,
		// GCM and the MPNS raw block.
		if(notificationPayload == null){
			notificationPayload = new JSONObject();
		}
		JSONObject apns = new JSONObject();
		apns.put("badge", badge); //$NON-NLS-1$
		apns.put("alert", notificationText); //$NON-NLS-1$
		apns.put("payload", notificationPayload); //$NON-NLS-1$
		apns.put("sound", ""); //$NON-NLS-1$
		apns.put("actionKey", null);		 //$NON-NLS-1$
		notification.put("APNS", apns); //$NON-NLS-1$
		JSONObject gcm = new JSONObject();
		gcm.put("alert", notificationText); //$NON-NLS-1$
		gcm.put("badge", badge); //$NON-NLS-1$
		gcm.put("payload", notificationPayload); //$NON-NLS-1$
		notification.put("GCM", gcm); //$NON-NLS-1$
		JSONObject sms = new JSONObject();
		sms.put("text", notificationText); //$NON-NLS-1$
		notification.put("SMS", sms); //$NON-NLS-1$
		JSONObject mpns = new JSONObject();
		JSONObject raw = new JSONObject();
		raw.put("payload", notificationPayload); //$NON-NLS-1$
		mpns.put("raw", raw); //$NON-NLS-1$
		mpns.put("toast", null); //$NON-NLS-1$
		JSONObject tile = new JSONObject();
		tile.put("title", notificationText); //$NON-NLS-1$
		tile.put("count", badge); //$NON-NLS-1$
		mpns.put("tile", tile); //$NON-NLS-1$
		notification.put("MPNS", mpns); //$NON-NLS-1$
		return notification;
	}
	
	private JSONObject createNotification(JSONObject options) {
		JSONObject notification = creawteDefaultNotification(options.get("alert"), options.get("badge"), options.get("payload")); //$NON-NLS-1$
		Object sound = options.get("sound"); //$NON-NLS-1$
		// A missing sound defaults to "" and overrides the default sound in both the APNS and GCM
		// blocks. "activateButtonLabel" becomes the APNS actionKey, which is null when absent.
		if(sound == null)
			sound = ""; //$NON-NLS-1$
		((JSONObject)notification.get("APNS")).put("sound", sound); //$NON-NLS-1$
		((JSONObject)notification.get("GCM")).put("sound", sound); //$NON-NLS-1$
		((JSONObject)notification.get("APNS")).put("actionKey", options.get("activateButtonLabel")); //$NON-NLS-1$
		return notification;
	}




}
