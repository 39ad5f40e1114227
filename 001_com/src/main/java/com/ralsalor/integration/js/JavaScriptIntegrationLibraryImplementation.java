/*
 * Bridges adapter JavaScript running under Rhino to server-side services: logging, identity
 * lookups by realm, event-source registration, push and SMS notifications, SOAP signing, analytics
 * and event-handler routing, beacons and response headers. The class keeps no instance state.
 * Calls read the current adapter, procedure, request and analytics context through static
 * accessors of JavaScriptManager, DataAccessServiceImpl and AnalyticsContext as needed, and fetch
 * services from the bean factory or Services on demand. Most methods convert incoming script
 * objects to JSON with JSObjectConverter and convert results back to Scriptable. Most notification
 * senders build a Message, optionally with a target, and pass it to sendMessage, which turns push
 * failures into a logged 0.
 */
package com.ralsalor.integration.js;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.beans.Message;
import com.ibm.pushworks.server.core.api.PushService;
import com.ibm.pushworks.server.entities.PushDevice;
import com.ibm.pushworks.server.exceptions.PushWorksException;
import com.ibm.pushworks.server.notification.sms.SMSConfiguration;
import com.ibm.pushworks.server.notification.sms.jaxb.Gateway;
import com.ralsalor.common.i18n.MessageCatalog;
import com.ralsalor.common.i18n.MessageId;
import com.ralsalor.common.js.util.JSObjectConverter;
import com.ralsalor.common.js.util.JSUtils;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.BeaconModel;
import com.ralsalor.common.util.GeneralUtil;
import com.ralsalor.core.Messages;
import com.ralsalor.core.auth.api.AuthenticationService;
import com.ralsalor.core.auth.impl.AuthenticationContext;
import com.ralsalor.core.auth.impl.SecurityEntry;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.Services;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.integration.events.EventRouter;
import com.ralsalor.integration.model.Adapter;
import com.ralsalor.integration.model.Procedure;
import com.ralsalor.integration.model.ProcedureInvoker;
import com.ralsalor.integration.model.SessionApplicationContext;
import com.ralsalor.integration.model.SessionDeviceContext;
import com.ralsalor.integration.notification.EventSource;
import com.ralsalor.integration.notification.UserSubscription;
import com.ralsalor.integration.services.api.AdapterManager;
import com.ralsalor.integration.services.api.AnalyticsService;
import com.ralsalor.integration.services.api.BeaconDetails;
import com.ralsalor.integration.services.api.BeaconService;
import com.ralsalor.integration.services.impl.DataAccessServiceImpl;
import com.ralsalor.integration.services.model.AnalyticsContext;
import com.ralsalor.integration.utils.WSSecurityService;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.bundle.api.RalsalorBundles;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;
import com.ralsalor.server.integration.api.DataAccessService;
import com.ralsalor.server.integration.api.EventSourceQName;
import com.ralsalor.server.integration.api.InvocationResult;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.NativeJavaArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JavaScriptIntegrationLibraryImplementation {
	/**
	 * Shared by every instance; info, warn and error pass the script's text to the
	 * NoExternalization variants, whereas warnGlobal resolves a catalogued MessageId.
	 */
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(
			JavaScriptIntegrationLibraryImplementation.class, RalsalorLogger.MessagesBundles.CORE);

	/**
	 * Compared with a subscription's userAgent when picking the application id, and passed to
	 * unsubscribeNotifications when an SMS number is unsubscribed.
	 */
	private static final String PLATFORM_SMS = "SMS";
	
	/**
	 * toObject unwraps Rhino's Java wrappers before toString, so a wrapped Java value logs its own
	 * text; a null message throws NullPointerException at toString.
	 */
	public void info(Object message) {
		logger.infoNoExternalization("info", toObject(message).toString());
	}

	public void debug(Object message) {
		logger.debug("debug", toObject(message).toString());
	}

	public void warn(Object message) {
		logger.warnNoExternalization("warn", toObject(message).toString());
	}

	public void error(Object message) {
		logger.errorNoExternalization("error", toObject(message).toString());
	}

	/**
	 * messageId is looked up by name in Messages through MessageCatalog.reflectiveLookup and cast
	 * to MessageId; the new Throwable records the stack at this call and goes to the logger with
	 * the parameters.
	 */
	public void warnGlobal(Object sourceMethod, Object messageId, Object... param) {
		String sourceMethodAsString = toObject(sourceMethod).toString();
		String messageIdAsString = toObject(messageId).toString();
		logger.warn(new Throwable(), sourceMethodAsString,
				(MessageId) MessageCatalog.reflectiveLookup(messageIdAsString, Messages.class), param);
	}

	/**
	 * Each call fetches the dataAccessService bean again; nothing is cached in this class, and the
	 * same holds for the other bean getters here.
	 */
	public DataAccessService getDataAccessService() {
		return (DataAccessService) RssBrokerUtils.getBeanFactory().getBean("dataAccessService");
	}

	public AdapterManager getAdapterManager() {
		return (AdapterManager) RssBrokerUtils.getBeanFactory().getBean("adapterManager");
	}

	private AuthenticationService getAuthenticationService() {
		return (AuthenticationService) RssBrokerUtils.getBeanFactory().getBean("ralsalorAuthenticationService");
	}

	public long getCurrentRequestId() {
		return DataAccessServiceImpl.getCurrentRequestId();
	}

	/**
	 * Return a scriptable allowing read access to the string properties of the RalsalorConfiguration.
	 */
	public Scriptable getRalsalorConfiguration() {
		// Anonymous Rhino object that keeps no configuration values of its own.
		return new ScriptableObject() {
			public String getClassName() {
				return "RalsalorConfiguration";
			}

			@Override
			public Object get(String name, Scriptable start) {
				// Only get is overridden: each property read calls getStringProperty on the
				// configuration instance at that moment, so scripts see the current value for that
				// name.
				return RalsalorConfiguration.getInstance().getStringProperty(name);
			}
		};
	}

	/**
	 * Runs a procedure built at runtime under the adapter and request id of the procedure now
	 * executing, which is also passed as the enclosing procedure; the cast requires the bean to be
	 * a DataAccessServiceImpl.
	 */
	public Scriptable invokeDynamicProcedure(String name, ProcedureInvoker invoker, Scriptable parameters) {
		DataAccessServiceImpl service = (DataAccessServiceImpl) getDataAccessService();
		Adapter adapter = DataAccessServiceImpl.getCurrentProcedure().getAdapter();
		long requestId = DataAccessServiceImpl.getCurrentRequestId();
		Procedure enclosingProcedure = DataAccessServiceImpl.getCurrentProcedure();
		InvocationResult res = service.invokeDynamicProcedureWithEnclosingProcedureProperties(name, adapter, requestId, invoker, parameters,
				enclosingProcedure);
		return res.toScriptable();
	}

	/**
	 * The authentication service performs the login for the realm, and its JSON response is
	 * converted into a script object.
	 */
	public Scriptable setUserIdentity(String realm, Scriptable identity) {
		JSONObject loginResponse = getAuthenticationService().setUserIdentity(realm, identity);
		return JSObjectConverter.jsonToScriptable(loginResponse);
	}

	public Scriptable getUserIdentity(String realm) {

		// A null or empty realm falls back to the user realm declared by the current procedure's
		// protected resource; if none is declared, the call fails naming the procedure.
		if (StringUtils.isEmpty(realm)) {
			SecurityEntry securityEntry = DataAccessServiceImpl.getCurrentProcedure().getProtectedResource().getUserRealm();
			if (securityEntry == null) {
				// The doubled single quotes are MessageFormat's escape, so the text shows the
				// procedure name inside single quotes.
				throw new RuntimeException(MessageFormat.format("Adapter ''{0}'' security test has no user realm.", DataAccessServiceImpl
						.getCurrentProcedure().getName()));
			}
			realm = securityEntry.getName();
		}

		UserIdentity identity = getAuthenticationService().getIdentity(realm);
		// The script receives null when no identity is held for the realm.
		return identity == null ? null : identity.asScriptable();
	}
	
	/**
	 * Return the identity in the device realm of the current procedure, obtained through AuthenticationService.
	 */
	public Scriptable getDeviceIdentity() {
		// There is no realm argument here, so a missing device realm is always an error rather
		// than a fallback.
		SecurityEntry securityEntry = DataAccessServiceImpl.getCurrentProcedure().getProtectedResource().getDeviceRealm();
		if (securityEntry == null) {
			throw new RuntimeException(MessageFormat.format("Adapter ''{0}'' security test has no device realm.", DataAccessServiceImpl
					.getCurrentProcedure().getName()));
		}
		String realm = securityEntry.getName();
		
		UserIdentity identity = getAuthenticationService().getIdentity(realm);
		return identity == null ? null : identity.asScriptable();
	}

	/**
	 * Accepted only while the current adapter is being initialized. Sources are keyed by the name
	 * EventSource derives from options: if that name is already registered, the existing source is
	 * returned and the new one is dropped, so two calls with the same name both return the first
	 * object.
	 */
	public EventSource createEventSource(Scriptable options) {
		Adapter adapter = JavaScriptManager.getCurrentAdapter();

		// this method can be called only during initialization stage
		if (adapter == null || !JavaScriptManager.isCurrentAdapterBeingInitialized()) {
			throw new RuntimeException("This method can only be invoked during adapter initialization");
		}
		
		EventSource newOne = new EventSource(adapter, options);

		String name = newOne.getName();
		Map<String, EventSource> eventSources = adapter.getEventSources();
		EventSource oldOne = eventSources.get(name);
		if (!eventSources.containsKey(name)) {
			eventSources.put(name, newOne);
			return newOne;
		}
		return oldOne;
	}

	/**
	 * Uses the same name-keyed registration as createEventSource, but for an adapter passed in and
	 * with no initialization-stage check.
	 */
	public EventSource createNodeEventSource(Adapter adapter, Scriptable options) {
		EventSource newOne = new EventSource(adapter, options);

		String name = newOne.getName();
		Map<String, EventSource> eventSources = adapter.getEventSources();
		EventSource oldOne = eventSources.get(name);
		if (!eventSources.containsKey(name)) {
			eventSources.put(name, newOne);
			return newOne;
		}
		return oldOne;
	}

	/**
	 * Any exception from the PreparedStatementWrapper constructor reaches the script as a
	 * RuntimeException with this fixed message.
	 */
	public PreparedStatementWrapper createSQLStatement(String preparedStatement) {
		try {
			PreparedStatementWrapper res = new PreparedStatementWrapper(
					preparedStatement);
			return res;
		} catch (Exception e) {
			throw new RuntimeException("Method createSQLStatement was called inside a JavaScript function.");
		}

	}

	/**
	 * Return the subscription of the user to the specified event source, or null if the user has no subscription state.
	 */
	public Scriptable getUserSubscription(String eventSourceQName, String userId) {
		PushService pushService = Services.getPushService();

		String state = pushService.getUserSubscriptionState(userId, eventSourceQName);

		if(state==null)
			return null;
		
		// The qualified name is parsed only after a state is found; the state string goes to
		// UserSubscription unchanged.
		UserSubscription userSubscription = new UserSubscription(userId, EventSourceQName.parse(eventSourceQName), state);
		return userSubscription.asScriptable();
	}

	/**
	 * Sends a notification to the application with the specified applicationId.
	 * @param notification
	 * @param applicationId
	 */
	public long submitNotification(Scriptable notification, String applicationId) {
		// The notification must convert to a JSON object, not an array, or the cast fails; push
		// failures come back as 0 from sendMessage.
		Message message = new Message((JSONObject) JSObjectConverter.scriptableToJSON(notification));
		logger.debug("submitNotification()", "Request to send notification to application Id (2) " +applicationId);
		return sendMessage(applicationId, message);
	}

	/**
	 * Sends a notification from a Java adapter to the application with the specified applicationId.
	 * @param notification
	 * @param applicationId
	 * @throws PushWorksException 
	 */
	public long submitNotificationFoJavaAdapters(Scriptable notification, String applicationId) throws PushWorksException {
		// This sender calls the push service directly instead of going through sendMessage, so a
		// PushWorksException reaches the Java adapter caller instead of becoming 0.
		Message message = new Message((JSONObject) JSObjectConverter.scriptableToJSON(notification));
		PushService pushService = Services.getPushService();
		logger.debug("submitNotificationFoJavaAdapters()", "Request to send message for application Id " +applicationId);
		return pushService.sendMessage(applicationId, message);
	}

	/**
	 * Sends a notification to the specified device, user and tag.
	 * 
	 * @param notification
	 * @param deviceId  the ID of the device which the notification will be sent.
	 * @param userId  the user ID of the user to which the notification will be sent.
	 * @param tagName  the tag for which the notification will be sent.
	 */
	public long submitNotification(Scriptable notification, String deviceId, String userId, String tagName){
		// A null deviceId leaves the device ids unset, while userId and tagName are each added as
		// one-element lists whatever their value.
		Message.Target target = new Message.Target();

		List<String> deviceIdList = null;
		if(deviceId!=null){
			deviceIdList = new ArrayList<String>();
			deviceIdList.add(deviceId);
			target.setDeviceIds(deviceIdList);
		}

		List<String> consumerIdList = new ArrayList<String>();
		consumerIdList.add(userId);
		target.setUserIds(consumerIdList);
		
		List<String> tagList = new ArrayList<String>();
		tagList.add(tagName);
		target.setTagNames(tagList);
		
		// Every target built in this class sets single-target mode to false.
		target.setSingleTargetMode(false);

		Message message = new Message(target, (JSONObject) JSObjectConverter.scriptableToJSON(notification));
		logger.debug("submitNotification()", "Request to send message to deviceId "+deviceId+" , userId "+userId+" and tagName "+tagName);
		return sendMessage(null, message);
	}
	
	/**
	 * Sends a notification to the user's device with the specified subscription.
	 * 
	 * @param notification
	 * @param deviceSubscription  the subscription of the device to which the notification will be sent.
	 */
	public long submitNotification(Scriptable notification, Scriptable deviceSubscription){
		// Reads device, eventSourceId, applicationId and userAgent from the subscription object;
		// the device becomes the only device id and eventSourceId the only tag.
		Message.Target target = new Message.Target();
		
		List<String> deviceIdList = new  ArrayList<String>();
		String deviceId=(String)JSUtils.getValue(deviceSubscription,"device", true);
		deviceIdList.add(deviceId);
		String tagName =(String)JSUtils.getValue(deviceSubscription,"eventSourceId", true);
		List<String> tagList = new ArrayList<String>();
		tagList.add(tagName);
		
		target.setDeviceIds(deviceIdList);
		target.setTagNames(tagList);
		target.setSingleTargetMode(false);

		Message message = new Message(target, (JSONObject) JSObjectConverter.scriptableToJSON(notification));
		String applicationId =(String)JSUtils.getValue(deviceSubscription,"applicationId", true);
		
		String userAgent = (String) JSUtils.getValue(deviceSubscription, "userAgent", true);
		// userAgent must be present, since equals is called on it. For SMS, an applicationId with
		// exactly three dash-separated parts is replaced by the SMS application id of its first
		// part: "a-b-c" becomes getSMSApplicationId("a"), while "a-b" is kept.
		if(userAgent.equals(PLATFORM_SMS)){
			String[] app=applicationId.split("-");
			if(app!=null && app.length==3){
				applicationId=GadgetUtils.getSMSApplicationId(app[0]);
			}
		}
		
		logger.debug("submitNotification()", "Request to send message for the application " +applicationId);
		return sendMessage(applicationId, message);
	}
	
	/**
	 * Sends a notification to any user that has an open subscription to the specified event source.
	 * 
	 * @param eventSourceQName
	 * @param notification
	 */
	public void broadcastNotification(String eventSourceQName, Scriptable notification) {
		// The qualified event source name is the only tag, with no device or user ids; the result
		// of sendMessage is discarded, so a failure shows only in the log.
		Message.Target target = new Message.Target();
		
		List<String> tagList = new ArrayList<String>();
		tagList.add(eventSourceQName);
		target.setTagNames(tagList);
		
		target.setSingleTargetMode(false);

		Message message = new Message(target, (JSONObject) JSObjectConverter.scriptableToJSON(notification));
		logger.debug("submitNotification()", "Request to broadcast notification with eventSourceQName "+eventSourceQName);
		sendMessage(null, message);
	}

	/**
	 * Subscribe the phone number to an SMS-eventsource through the specified gateway.
	 * 
	 * @param eventSource
	 * @param phoneNumber
	 * @param gatewayId
	 */
	public void subscribeSMS(String eventSource, String phoneNumber, String gatewayId){
		// The phone number fills four argument slots, and the gateway id is placed in a one-key
		// JSON string; for example, gateway g1 gives {"wl.sms.gateway.id" : "g1"}.
		EventSourceQName eventSourceQName = EventSourceQName.parse(eventSource);
		getDataAccessService().subscribeNotifications(eventSourceQName, phoneNumber, phoneNumber, 
				"{\"wl.sms.gateway.id\" : \"" + gatewayId + "\"}", phoneNumber, phoneNumber);
	}


	/**
	 * Unsubscribe from an SMS-eventsource. Also unregisters the phoneNumber as an SMS-device.
	 * 
	 * @param eventSource
	 * @param phoneNumber
	 */
	public void unsubscribeSMS(String eventSource, String phoneNumber){
		// The phone number serves as both lookup arguments. With no registered device, nothing
		// happens; otherwise the subscription is removed using the registration's environment id
		// before the device is unregistered.
		PushService pushService = Services.getPushService();
		PushDevice deviceRegistration = pushService.getDevice(phoneNumber, phoneNumber);
		if(deviceRegistration!=null){	
			String environmentId = deviceRegistration.getEnvironmentId();
			EventSourceQName eventSourceQName = EventSourceQName.parse(eventSource);
			getDataAccessService().unsubscribeNotifications(eventSourceQName, environmentId, PLATFORM_SMS, phoneNumber, phoneNumber);
			pushService.unregisterDevice(phoneNumber, phoneNumber);
		}
	}

	/**
	 * Sends a message through the push service; returns 0 if sending failed.
	 * @param applicationId
	 * @param message
	 * @return 
	 */
	private long sendMessage(String applicationId, Message message){
		PushService pushService = Services.getPushService();
		try {
			return pushService.sendMessage(applicationId, message);
		} catch (PushWorksException e) {
			// Only PushWorksException is caught; other exceptions from the push service propagate
			// to the script.
			logger.error(e, "sendMessage", Messages.logger.notificationFailed, e.getMessage());
			return 0;
		}
	}

	/**
	 * Pass-through to the WSSecurityService singleton; validateSignature below returns nothing, so
	 * its failures can reach the script only as exceptions.
	 */
	public String signSoapMessage(String soapMessage, String elementId, String keyStoreAlias) {
		return WSSecurityService.getInstance().signSoapMessage(soapMessage, elementId, keyStoreAlias);
	}
	
	public void validateSignature(String soapMessage) {
		WSSecurityService.getInstance().validateSignature(soapMessage);
	}

	/**
	 * Returns silently outside an adapter call and while the adapter is being initialized;
	 * otherwise the device context is converted to JSON and logged with the activity type.
	 */
	public void logActivity(String activityType, Scriptable deviceContext){
		if(JavaScriptManager.getCurrentAdapter() == null || JavaScriptManager.isCurrentAdapterBeingInitialized()){
			return;
		}
		JSONObject deviceCtx = (JSONObject) JSObjectConverter.scriptableToJSON(deviceContext);
		getAnalyticsService().logActivity(activityType, deviceCtx);

	}
	
	/**
	 * This method checks the deployment flag, not the initialization flag used by logActivity. The
	 * context is dropped outside an adapter or during deployment, and with a warning during an SMS
	 * interaction; otherwise it is stored through setAppContext.
	 */
	public void setApplicationContext(Scriptable  appContext){
		if(JavaScriptManager.getCurrentAdapter() == null || JavaScriptManager.isCurrentAdapterBeingDeployed()){
			return;
		}

		//Disallow setting of application context object during an SMS interaction 
		AnalyticsContext analyticsContext = AnalyticsContext.getCurrent();
		// A missing analytics context is not an error; the SMS check applies only when one exists.
		if(analyticsContext != null){
			AnalyticsContext.Source source = analyticsContext.getSource();
			if(AnalyticsContext.Source.SMS.equals(source)){
				logger.warn("setApplicationContext", Messages.logger.invalidSourceSMSForAppContext);
				return;
			}
		}
		
		JSONObject appCtx = (JSONObject) JSObjectConverter.scriptableToJSON(appContext);
		SessionApplicationContext.getInstance().setAppContext(appCtx);
	}

	/**
	 * Returns null under the same adapter and deployment conditions as setApplicationContext;
	 * otherwise the stored device context is converted to a script object.
	 */
	public Scriptable getClientDeviceContext(){
		if(JavaScriptManager.getCurrentAdapter() == null || JavaScriptManager.isCurrentAdapterBeingDeployed()){
			return null;
		}
		JSONObject deviceContext = SessionDeviceContext.getInstance().getDeviceContext();
		return JSObjectConverter.jsonToScriptable(deviceContext);

	}

	private AnalyticsService getAnalyticsService(){
		return (AnalyticsService) RssBrokerUtils.getBeanFactory().getBean("analyticsService");
	}


	/**
	 * The current analytics context must be set, since its source is read without a null check.
	 */
	public Scriptable getEventHandlersByContextSource(){
		AnalyticsContext.Source source = AnalyticsContext.getCurrent().getSource();
		return EventRouter.getEventHandlers(source);
	}

	/**
	 * source must match an AnalyticsContext.Source constant name exactly, because Enum.valueOf is
	 * used; for example, "SMS" is accepted. Any exception in the block, including one from
	 * EventRouter, is printed and rethrown as an invalid-source error.
	 */
	public void setEventHandlers(String source, Scriptable eventHandlers){
		try{
			EventRouter.setEventHandlers(AnalyticsContext.Source.valueOf(source), eventHandlers);
		}catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException("Invalid source: "+source);
		}
	}

	public void removeEventHandlers(){
		EventRouter.removeEventHandlers();
	}

	public void logEventHandlerCalled(Scriptable event, String handlerName){
		JSONObject eventJSON = (JSONObject) JSObjectConverter.scriptableToJSON(event);
		getAnalyticsService().logEventHandled(eventJSON, handlerName);
	}


	/**
	 * Unwraps Rhino's Java object and array wrappers; any other value, including a JavaScript
	 * string or null, is returned unchanged.
	 */
	private Object toObject(Object object) {
		if (object instanceof NativeJavaObject) {
			return ((NativeJavaObject) object).unwrap();
		}
		if (object instanceof NativeJavaArray) {
			return ((NativeJavaArray) object).unwrap();
		}
		return object;
	}



	/**
	 * Reads conf/SMSConfig.xml from the bundles on every call to find the gateway and its
	 * from-parameter name, and that event property supplies the phone number. For example, if
	 * fromParam is "from" and the event is {"from":"+100"}, the number is "+100". An unknown
	 * gateway or a missing number is logged and leaves the context unchanged.
	 */
	public void updateAnalyticsContext(String gatewayId, Scriptable event) {

		Collection<InputStream> resources = RalsalorBundles.getInstance().lookupInBundles("conf/SMSConfig.xml");
		byte[] fileBlob = GeneralUtil.getFileBlobForPush(resources);
		Gateway gateway = new SMSConfiguration(fileBlob).getGateway(gatewayId);
		if(gateway == null){
			logger.error("updateAnalyticsContext", Messages.logger.invalidGatewayId, gatewayId);
			return;
		}

		String fromParam = gateway.getFromParamName();
		
		String phoneNumber = null;
		// The value under fromParam must be a string, or the cast fails.
		JSONObject eventObject = (JSONObject) JSObjectConverter.scriptableToJSON(event);
		if(eventObject.containsKey(fromParam)){
			phoneNumber = (String) eventObject.get(fromParam);
		}

		if(phoneNumber == null){
			logger.error("updateAnalyticsContext", Messages.logger.phoneNumberNull, fromParam, gatewayId);
			return;
		}

		AnalyticsContext analyticsContext = AnalyticsContext.getCurrent();

		String sessionId = null;
		sessionId = analyticsContext.getSessionId();

		// The new context is built from the session id alone plus the phone number and gateway,
		// and it then replaces the current one through setThreadContext.
		analyticsContext = new AnalyticsContext(sessionId);
		analyticsContext.setPhoneNumber(phoneNumber);
		analyticsContext.setGateway(gatewayId);
		AnalyticsContext.setThreadContext(analyticsContext);
	}

	/**
	 * beaconsOfInterest may be null, meaning no beacons, a script array of beacon objects, or one
	 * beacon object. For example, [{uuid:"u",major:1,minor:"2"}] yields one BeaconModel("u",1,2);
	 * the service's JSON result is converted back to a script object.
	 */
	public Scriptable getBeaconsAndTriggers(String applicationName, Scriptable beaconsOfInterest){
		BeaconService service = Services.getBeaconService();
		BeaconDetails result = null;
		BeaconModel[] beaconModels = null;
		if(beaconsOfInterest == null) {
			beaconModels = new BeaconModel[0];
		} else {
			Object object = JSObjectConverter.scriptableToJSON(beaconsOfInterest);
			if(object instanceof JSONArray) {
				JSONArray beacons = (JSONArray) object;
				int size = beacons.size();
				beaconModels = new BeaconModel[size];
				for(int idx = 0; idx < size; idx++){
					beaconModels[idx] = toBeaconModel((JSONObject) beacons.get(idx));
				}
			} else {
				JSONObject beacon = (JSONObject) object;
				beaconModels = new BeaconModel[1];
				beaconModels[0] = toBeaconModel(beacon); 
			}
		}
		result = service.get(applicationName, beaconModels);
		return JSObjectConverter.jsonToScriptable(result.toJson());
	}
	
	/**
	 * The uuid is passed through unchecked and may be null; major and minor go through
	 * getIntValue.
	 */
	private BeaconModel toBeaconModel(JSONObject beaconJson) {
		String uuid = (String) beaconJson.get("uuid");
		int major = getMajor(beaconJson);
		int minor = getMinor(beaconJson);
		return new BeaconModel(uuid, major, minor);
	}

	private int getMajor(JSONObject beaconJson) {
		return getIntValue(beaconJson, "major");
	}

	private int getMinor(JSONObject beaconJson) {
		return getIntValue(beaconJson, "minor");
	}

	/**
	 * Numbers are truncated with intValue, so 3.7 gives 3; strings are parsed with
	 * Integer.parseInt, which throws on non-digit text; an absent key yields -1. Any other type
	 * fails the String cast.
	 */
	private int getIntValue(JSONObject jsonObject, String key) {
		Object value = jsonObject.get(key);
		if(value != null) {
			if(value instanceof Number){
				return Integer.valueOf(((Number)value).intValue());
			} else {
				return Integer.parseInt((String)value);
			}
		} else {
			return -1;
		}
	}
	
	/**
	 * Adds the header to the response held by AuthenticationContext for the current request.
	 */
	public void addResponseHeader(String name, String value) {
		AuthenticationContext.getCurrentResponse().addHeader(name, value);
	}
	
}
