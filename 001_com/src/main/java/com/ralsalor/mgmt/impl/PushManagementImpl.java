/*
 * Exposes push-notification management operations by turning calls on the push service, the
 * adapter manager and the application management service into serialisable models and
 * OperationResult status objects. Every public method other than the constructor first calls
 * ensureSyncStatusIsOk on the shared transaction handler, either directly or through the overload
 * it delegates to. Reads pass true and changes pass false. Credential and tag changes clone the
 * push management objects first, apply the change with a false flag, and then register a
 * WLPushManagementObjectAction holding that clone. Sends, deletes and SMS unsubscribes act only
 * when the transaction details mark this node as the database master.
 */
package com.ralsalor.mgmt.impl;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.beans.Message;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.core.api.PushApnsEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushGcmEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushMpnsEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushService;
import com.ibm.pushworks.server.core.api.PushWnsEnvironmentInfo;
import com.ibm.pushworks.server.entities.PushDevice;
import com.ibm.pushworks.server.entities.PushSubscription;
import com.ibm.pushworks.server.exceptions.PushWorksException;
import com.ibm.pushworks.server.report.PushReportsService;
import com.ralsalor.applications.bean.RalsalorApplicationRuntime;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.server.jmx.api.PushManagement;
import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.common.type.EventSourceModel;
import com.ralsalor.common.type.NodeInformation;
import com.ralsalor.common.type.OperationResult;
import com.ralsalor.common.type.PushAPNSCredentialsModel;
import com.ralsalor.common.type.PushApplicationEnvironmentModel;
import com.ralsalor.common.type.PushApplicationModel;
import com.ralsalor.common.type.PushDeviceModel;
import com.ralsalor.common.type.PushGCMCredentialsModel;
import com.ralsalor.common.type.PushMPNSCredentialsModel;
import com.ralsalor.common.type.PushResultSet;
import com.ralsalor.common.type.PushServiceModel;
import com.ralsalor.common.type.PushSubscriptionModel;
import com.ralsalor.common.type.PushWNSCredentialsModel;
import com.ralsalor.common.type.TransactionDetails;
import com.ralsalor.common.type.UnsubscribeSMSModel;
import com.ralsalor.common.util.GeneralUtil;
import com.ralsalor.core.Messages;
import com.ralsalor.core.auth.WLKeyStoreManager;
import com.ralsalor.core.jmx.NodeInfoBean;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.Services;
import com.ralsalor.integration.model.Adapter;
import com.ralsalor.integration.notification.EventSource;
import com.ralsalor.integration.notification.MediatorSubscriptions;
import com.ralsalor.integration.notification.Subscriptions;
import com.ralsalor.integration.notification.WLPushManagementObjects;
import com.ralsalor.integration.notification.WLPushService;
import com.ralsalor.integration.services.api.AdapterManager;
import com.ralsalor.server.bundle.api.RalsalorBundles;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;
import com.ralsalor.server.integration.api.EventSourceQName;
import com.ralsalor.server.integration.api.InvocationResult;
import com.ralsalor.server.util.SMSUtils;
import com.ralsalor.twopc.exceptions.OutOfSyncException;
import com.ralsalor.twopc.runtime.RuntimeTransactionHandler;
import com.ralsalor.twopc.runtime.WLPushManagementObjectAction;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class PushManagementImpl implements PushManagement {
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(PushManagementImpl.class, RalsalorLogger.MessagesBundles.CORE);
	
	/**
	 * Node identity, read once in the constructor, that is attached to every OperationResult this
	 * class returns.
	 */
	private final NodeInformation nodeInformation;

	/**
	 * Shared by all methods: it guards each call with a sync-status check and collects the
	 * transaction actions registered by credential and tag changes.
	 */
	private final RuntimeTransactionHandler transactionHandler;

	/**
	 * Both collaborators are looked up by bean name ("nodeInfo" and "runtimeTransactionHandler")
	 * at construction, so the bean factory must already hold them when this class is instantiated.
	 */
	public PushManagementImpl() {
	    NodeInfoBean nib = (NodeInfoBean) RssBrokerUtils.getBeanFactory().getBean("nodeInfo");
	    this.nodeInformation = nib.getNodeInformation();
	    this.transactionHandler = (RuntimeTransactionHandler) RssBrokerUtils.getBeanFactory().getBean("runtimeTransactionHandler");
	}

	@Override
	public PushServiceModel[] getPushServices() {
		transactionHandler.ensureSyncStatusIsOk(true, "Cannot get push services from runtime");

		ArrayList<PushServiceModel> models = new ArrayList<PushServiceModel>();
		
		Platform[] platforms = Platform.values();
		for (Platform platform : platforms) {
			models.add(new PushServiceModel(platform.getType()));
		}
		
		PushServiceModel[] result = new PushServiceModel[models.size()];
		models.toArray(result);
		
		return result;
	}
	
	@Override
	public PushServiceModel getPushService(String mediatorType) {
		transactionHandler.ensureSyncStatusIsOk(true, "Cannot get push service from runtime");

		Platform[] platforms = Platform.values();
		for (Platform platform : platforms) {
			if (platform.getMediator().equals(mediatorType.toUpperCase())) {
				return new PushServiceModel(platform.getType());
			}
		} 
		return null;
	}

	@Override
	public EventSourceModel[] getEventSources() {
		transactionHandler.ensureSyncStatusIsOk(true, "Cannot get event sources from runtime");

		List<Adapter> allAdapters = getAdapterManager().getAllAdapters();
		List<EventSourceModel> models = new ArrayList<EventSourceModel>(allAdapters.size());
		for (Adapter adapter : allAdapters) {
			for (EventSource eventSource : adapter.getEventSources().values()) {
				EventSourceModel eventSrcModel = createModel(eventSource);
				models.add(eventSrcModel);
			}
			
		}

		EventSourceModel[] result = new EventSourceModel[models.size()];
		models.toArray(result);
		return result;
	}

	@Override
	public EventSourceModel getEventSource(String adapterName, String eventSourceName) {
		transactionHandler.ensureSyncStatusIsOk(true, "Cannot get event source from runtime");

		EventSourceQName eventSourceQName = new EventSourceQName(adapterName, eventSourceName);
		EventSource eventSource = getAdapterManager().getEventSource(eventSourceQName);
		EventSourceModel eventSrcModel = createModel(eventSource);
		return eventSrcModel;
	}

	@Override
	public PushApplicationModel[] getAllPushApplications() {
		transactionHandler.ensureSyncStatusIsOk(true, "Cannot get all push applications from runtime");

		List<PushApplicationModel> connections = new ArrayList<PushApplicationModel>();
		PushService pushService = Services.getPushService();
		Collection<String> pushApplications = pushService.getAllApplications();
		
		for (String pushApplication : pushApplications) {
			List<PushApplicationEnvironmentModel> pushApplicationEnvironments = new ArrayList<PushApplicationEnvironmentModel>();
			Set<Platform> platforms = pushService.getPlatforms(pushApplication);
			for (Platform platform : platforms) { 
				MediatorSubscriptions mediatorSubscriptions = getMediatorSubscriptions(pushApplication, platform);
				long devicesCount = mediatorSubscriptions.getDeviceCount();
				final long usersCount = mediatorSubscriptions.getUserCount();
				String mediatorType = mediatorSubscriptions.getType();
				// Sent messages are counted per application and mediator type through the reports
				// service, using the type carried by the per-platform subscription summary.
				long numberOfMessagesSent = pushService.getReportsService().getCountForApplication(pushApplication,mediatorType);
				pushApplicationEnvironments.add(new PushApplicationEnvironmentModel(mediatorType, devicesCount, usersCount, numberOfMessagesSent));
			}
			// Display name and name come from the application management service under the same
			// unique name the push service listed, so each push application must also be known
			// there.
			RalsalorApplicationRuntime application = Services.getApplicationManagementService().getApplication(pushApplication);
			
			String displayName = application.getDisplayName();
			String name = application.getName();
			PushApplicationEnvironmentModel[] applicationEnvironments = new PushApplicationEnvironmentModel[pushApplicationEnvironments.size()];
			pushApplicationEnvironments.toArray(applicationEnvironments);

			// Device and user counts across all platforms of the application, kept apart from the
			// per-platform figures in the environment array.
			Subscriptions subscriptions = getSubscriptions(pushApplication);
			long deviceCount = subscriptions.getDeviceCount();
			long userCount = subscriptions.getUserCount();
			
			PushApplicationModel pushAppModel = new PushApplicationModel(displayName, name, deviceCount, userCount, applicationEnvironments);
			
			connections.add(pushAppModel);
		}
		
		PushApplicationModel[] result = new PushApplicationModel[connections.size()];
		connections.toArray(result);
		
		return result;
	}

	@Override
	public boolean isPushEnabled(String applicationUniqueName) {
		transactionHandler.ensureSyncStatusIsOk(true, "Cannot get push enabled from runtime");
		
		PushService pushService = Services.getPushService();
		return pushService.isEnabled(applicationUniqueName);
	}

	@Override
	public OperationResult setPushEnabled(String applicationUniqueName, Boolean enabled,
			TransactionDetails txDetails) {
		transactionHandler.ensureSyncStatusIsOk(false, "Cannot set push enabled in runtime");

		StatusMessage sm;
		if (enabled == null) {
			// no operation
			String error = logger.getFormatter().format(Messages.logger.nullIsInvalideEnabledParameter);
			logger.error("setPushEnabled", Messages.logger.nullIsInvalideEnabledParameter);
			sm = StatusMessage.createErrorMessage(error);
		} else {
			PushService pushService = Services.getPushService();
			if (!pushService.environmentExists(applicationUniqueName)) {
				String error = logger.getFormatter().format(Messages.logger.applicationNotFound, applicationUniqueName);
				logger.error("setPushEnabled", Messages.logger.applicationNotFound, applicationUniqueName);
				sm = StatusMessage.createErrorMessage(error);
			} else {
				pushService.updateEnvironment(applicationUniqueName, enabled);
				sm = StatusMessage.createInfoMessage("Push notifications status for application " + applicationUniqueName + " is changed to " + enabled);
			}
		}
		
		return new OperationResult(sm, txDetails, nodeInformation);
	}

	@Override
	public UnsubscribeSMSModel unsubscribeSMS(String phoneNumbersencoded) throws IOException {
		transactionHandler.ensureSyncStatusIsOk(false, "Cannot unsubscribe SMS in runtime");
		List<String> successCases = new ArrayList<String>();
		List<String> failureCases = new ArrayList<String>();
		try {
			// The input arrives URL-encoded, so it is decoded as UTF-8 first; an empty result
			// returns null, which the transactional overload turns into empty lists.
			String phoneNumbers = URLDecoder.decode(phoneNumbersencoded, "UTF-8");
			if (phoneNumbers == null || phoneNumbers.isEmpty()) {
				return null;
			}
			// Only commas and newlines separate numbers, so in "123, 456" the second token keeps
			// its leading space and is validated as " 456".
			StringTokenizer phoneNumberTokenizer = new StringTokenizer (phoneNumbers, ",\n");

			while (phoneNumberTokenizer.hasMoreTokens()) {
				String phoneNumber = phoneNumberTokenizer.nextToken();
				// Valid numbers are normalised and stored once each in successCases. Every token
				// also goes into failureCases, normalised when valid and raw when not, so failures
				// start as the full deduplicated set and confirmed numbers are removed at the end.
				if (SMSUtils.validatePhoneNumber(phoneNumber)) {
					phoneNumber = SMSUtils.normalizePhoneNumber(phoneNumber);
					if (!successCases.contains(phoneNumber)) {
						successCases.add(phoneNumber);
					}
				}
				if (!failureCases.contains(phoneNumber)) {
					failureCases.add(phoneNumber);
				}
			}

		} catch (Exception ex) {
			String error = logger.getFormatter().format(Messages.logger.phoneNumberError);
			logger.error("unsubscribeSMS", Messages.logger.phoneNumberError);
			throw new IOException(error, ex);
		}
		List<Adapter> allAdapters = getAdapterManager().getAllAdapters();
		// With no adapters nothing can be unsubscribed, so the success list is emptied and every
		// number ends up reported as a failure.
		if (allAdapters.isEmpty()) {
			successCases.clear();
		} else {
			for (Adapter adapter : allAdapters) {
				for (EventSource eventSource : adapter.getEventSources().values()) {
					// Each event source receives the list returned by the previous one, and a null
					// result keeps the current list, so the final success list is the last
					// non-null result's info messages.
					InvocationResult result = eventSource.removeSMSSubscription(successCases);
					if (result != null) {
						successCases = result.getInfoMessages();
					}
				}
			}
		}
		// Failures are all tokens minus the confirmed ones. For input "A,B,A" where A is valid and
		// normalises to A2 and B is invalid, success starts as [A2] and failure as [A2, B]; if the
		// event sources confirm A2, the result is success [A2] and failure [B].
		failureCases.removeAll(successCases);
		return new UnsubscribeSMSModel(successCases, failureCases);
	}

	@Override
	public OperationResult unsubscribeSMS(String phoneNumbersencoded,
			TransactionDetails txDetails) throws OutOfSyncException {
		transactionHandler.ensureSyncStatusIsOk(false, "Cannot unsubscribe SMS in runtime");
		
		if (txDetails.isDbMaster()) {
			try {
				UnsubscribeSMSModel response = unsubscribeSMS(phoneNumbersencoded);
				List<String> successCases = response == null ? new ArrayList<String>() : response.getSuccess();
				List<String> failureCases = response == null ? new ArrayList<String>() : response.getFailure();
				// The lists are joined by stripping the brackets from List.toString, so [111, 222]
				// becomes "111, 222"; an empty list gives null, and then that JSON key is omitted.
				String successCasesString = successCases.isEmpty() ? null : successCases.toString().replace("[", "").replace("]", "");
				String failureCasesString = failureCases.isEmpty() ? null : failureCases.toString().replace("[", "").replace("]", "");;
				
				JSONObject resultJson = new JSONObject();
				if (successCasesString != null) {
					resultJson.put("success", successCasesString);
				}
				if (failureCasesString != null) {
					resultJson.put("failure", failureCasesString);
				}
				
				StatusMessage sm = StatusMessage.createStatusMessage(StatusMessage.Severity.INFO, null, resultJson.toString());
				return new OperationResult(sm, txDetails, nodeInformation);
			} catch (IOException e) {
				StatusMessage sm = StatusMessage.createErrorMessage(e.getMessage());
				return new OperationResult(sm, txDetails, nodeInformation);
			}
		} else {
			StatusMessage sm = StatusMessage.createStatusMessage(StatusMessage.Severity.INFO);
			return new OperationResult(sm, txDetails, nodeInformation);
		}
	}

	@Override
	public PushDeviceModel getDevice(String applicationId, String deviceId) {
		transactionHandler.ensureSyncStatusIsOk(true, "Cannot get push device in runtime");

		PushService pushService = Services.getPushService();
		PushDevice device = pushService.getDevice(applicationId, deviceId);
		if (device != null) {
			return createDeviceModel(device);
		} 
		
		return null;
	}

	@Override
	public PushDeviceModel[] getDevices(String applicationId) {
		transactionHandler.ensureSyncStatusIsOk(true, "Cannot get push devices in runtime");
		
		return getDevices(applicationId, 0, 0, null).getPushDeviceModels();
	}
	
	@Override
	public PushResultSet getDevices(String applicationId, int offset, int size,
			List<String> filters) {
		transactionHandler.ensureSyncStatusIsOk(true, "Cannot get push devices in runtime");
		
		List<PushDeviceModel> deviceModels = new ArrayList<PushDeviceModel>();
		PushService pushService = Services.getPushService();
		
		List<PushDevice> devices = pushService.getDevices(applicationId, offset, size, filters);
		for (PushDevice device : devices) {
			deviceModels.add(createDeviceModel(device));
		}
		
		return new PushResultSet(getDevicesByAppIdCount(applicationId), 
				deviceModels.toArray(new PushDeviceModel[deviceModels.size()]),
				null);
	}
	
	@Override
	public PushResultSet getDevices(String applicationId, int offset, int size) {
		return getDevices(applicationId, offset, size, null);
	}
	
	@Override
	public PushSubscriptionModel[] getSubscriptions(String applicationId,
			String tagName, String deviceId) {
		transactionHandler.ensureSyncStatusIsOk(true, "Cannot get push subscriptions in runtime");

		return getSubscriptions(applicationId, tagName, deviceId, null, 0, 0, null).getPushSubscriptionModels();
	}

	@Override
	public PushSubscriptionModel[] getSubscriptions(String applicationId,
			String tagName, String deviceId, String userId) {
		transactionHandler.ensureSyncStatusIsOk(true, "Cannot get push subscriptions in runtime");

		return getSubscriptions(applicationId, tagName, deviceId, userId, 0, 0, null).getPushSubscriptionModels();
	}
	
	@Override
	public PushResultSet getSubscriptions(String applicationId,
			String tagName, String deviceId, int offset, int size,
			List<String> filters) {
		// Null is passed for userId, so this overload does not narrow the result by user.
		return getSubscriptions(applicationId, tagName, deviceId, null, offset, size, filters);
	}
	
	@Override
	public PushResultSet getSubscriptions(String applicationId, String tagName, String deviceId, String userId, int offset, int size, List<String> filters) {
		transactionHandler.ensureSyncStatusIsOk(true, "Cannot get push subscriptions in runtime");
		
		PushService pushService = Services.getPushService();
		List<PushSubscriptionModel> subscriptionModels = new ArrayList<PushSubscriptionModel>();
		List<PushSubscription> subscriptions = pushService.getSubscriptions(applicationId, deviceId, userId, tagName, offset, size, filters);
		
		for (PushSubscription subscription : subscriptions) {
			subscriptionModels.add(createSubscriptionModel(subscription));
		}
		
		return new PushResultSet(getSubscriptionsByAppIdTagCount(applicationId, tagName), null, 
				subscriptionModels.toArray(new PushSubscriptionModel[subscriptionModels.size()]));
	}
	
	@Override
	public PushResultSet getSubscriptions(String applicationId,
			String tagName, String deviceId, int offset, int size) {
		return getSubscriptions(applicationId, tagName, deviceId, null, offset, size, null);
	}
	
	@Override
	public PushResultSet getSubscriptions(String applicationId, String tagName, String deviceId, String userId, int offset, int size) {
		return getSubscriptions(applicationId, tagName, deviceId, userId, offset, size, null);
	}
	

	@Override
	public OperationResult setGCMCredentials(String applicationId, String applicationUniqueName,
											 PushGCMCredentialsModel pushGCMCredentials, TransactionDetails txDetails)
			throws OutOfSyncException {
	
		transactionHandler.ensureSyncStatusIsOk(false, "Cannot set GCM credentials in runtime");

		StatusMessage sm = null;
		WLPushService pushService = (WLPushService) Services.getPushService();
		PushGcmEnvironmentInfo gcmCredentials = new PushGcmEnvironmentInfo();
		try {
			WLPushManagementObjects masterCache = pushService.getPushManagementObjects().clone();
			if (!pushService.applicationExists(applicationId)) {
				pushService.createApplication(applicationId);
			}

			gcmCredentials.setApiKey(pushGCMCredentials.getApiKey());
			gcmCredentials.setSenderId(pushGCMCredentials.getSenderId());

			//  2 phase commit
			pushService.updateEnvironment(applicationId, applicationUniqueName, gcmCredentials, false);

			transactionHandler.addTransactionAction(new WLPushManagementObjectAction(pushService, masterCache,
																				applicationUniqueName, gcmCredentials, null));
			sm = StatusMessage.createInfoMessage("Push notifications credentials for application " + applicationUniqueName + " is set successfully ");
		} catch (CloneNotSupportedException e) {
			sm = StatusMessage.createErrorMessage("Cloning master copy failed.", e);
		}
		return new OperationResult(sm, txDetails, nodeInformation);
	}

	@Override
	public OperationResult deletePushCredentials(String applicationId, String environment,
						TransactionDetails txDetails) throws OutOfSyncException {

		transactionHandler.ensureSyncStatusIsOk(false, "Cannot delete push credentials in runtime");

		StatusMessage sm;
		WLPushService pushService = (WLPushService) Services.getPushService();
		if (pushService.environmentExists(environment)) {
			try {
				WLPushManagementObjects masterCache = pushService.getPushManagementObjects().clone();
				HashMap appEnvironments = (HashMap) pushService.getPushManagementObjects().getAppEnvironments().get(applicationId);
				PushEnvironmentInfo environmentInfo = appEnvironments == null ? null : (PushEnvironmentInfo) appEnvironments.get(environment);
				if (environmentInfo == null) {
					String error = logger.getFormatter().format(Messages.logger.applicationNotFound, environment);
					logger.error("deletePushCredentials", Messages.logger.applicationNotFound, environment);
					return new OperationResult(StatusMessage.createErrorMessage(error), txDetails, nodeInformation);
				}
				// The platform is read before deletion because the environment entry may no longer
				// be readable afterwards; it goes into the transaction action together with null
				// credentials.
				Platform platform = environmentInfo.getPlatform();

				//  2 phase commit
				pushService.deleteEnvironment(environment, false);

				transactionHandler.addTransactionAction(new WLPushManagementObjectAction(pushService, masterCache, environment, null, platform));
				sm = StatusMessage.createInfoMessage("Push notifications credentials for application " + environment + " is removed successfully ");

			} catch (CloneNotSupportedException e) {
				sm = StatusMessage.createErrorMessage("Cloning master copy failed.", e);
			}
		} else {
			String error = logger.getFormatter().format(Messages.logger.applicationNotFound, environment);
			logger.error("deletePushCredentials", Messages.logger.applicationNotFound, environment);
			sm = StatusMessage.createErrorMessage(error);
		}
		return new OperationResult(sm, txDetails, nodeInformation);
	}


	@Override
	public OperationResult sendMessage(String applicationId, String message, TransactionDetails txDetails) throws OutOfSyncException {
		transactionHandler.ensureSyncStatusIsOk(false, "Cannot send push message in runtime");

		StatusMessage sm;
		try {
			if (txDetails.isDbMaster()) {
				PushService pushService = Services.getPushService();
				logger.debug("sendMessage()", "Request to send message to applicationId "+applicationId);
				pushService.sendMessage(applicationId, new Message(JSONObject.parse(message)));
			}
			sm = StatusMessage.createInfoMessage("Message submitted for delivery");
		} catch (IOException e) {
			sm = StatusMessage.createErrorMessage("Message parsing failed", e);
		} catch (Exception e) {
			sm = StatusMessage.createErrorMessage("Message sending failed", e);
		}
		return new OperationResult(sm, txDetails, nodeInformation);
	}

	@Override
	public OperationResult sendMessages(String applicationId, String message, TransactionDetails txDetails) throws OutOfSyncException {
		transactionHandler.ensureSyncStatusIsOk(false, "Cannot send messages in runtime");

		StatusMessage sm;
		try {
			if (txDetails.isDbMaster()) {
				PushService pushService = Services.getPushService();
				JSONArray messages =JSONArray.parse(message);
				Iterator messagesItr = messages.iterator();
				JSONObject messageJsonObject;
				while (messagesItr.hasNext()) {
					messageJsonObject = (JSONObject)messagesItr.next();
					logger.debug("sendMessages()", "Request to send message to applicationId "+applicationId);
					try {
						pushService.sendMessage(applicationId, new Message(messageJsonObject));
					} catch (PushWorksException ex) {
						logger.debug("sendMessages()", "Failed to send message:"+messageJsonObject);
					}
				}
			}
			sm = StatusMessage.createInfoMessage("Message submitted for delivery");
		} catch (Exception e) {
			sm = StatusMessage.createErrorMessage("Message sending failed", e);
		}
		return new OperationResult(sm, txDetails, nodeInformation);

	}


	@Override
	public OperationResult createTag(String applicationId, String tagName, TransactionDetails txDetails) throws OutOfSyncException {
		transactionHandler.ensureSyncStatusIsOk(false, "Cannot create tag in runtime");

		StatusMessage sm;
		PushService pushService;
		try {
			pushService = Services.getPushService();
			WLPushManagementObjects masterCache = ((WLPushService)pushService).getPushManagementObjects().clone();
			pushService.createTag(applicationId, tagName);
			transactionHandler.addTransactionAction(
					new WLPushManagementObjectAction((WLPushService) pushService, masterCache, applicationId, null, null));
			sm = StatusMessage.createInfoMessage("Tag " + tagName+ " created");
		} catch (CloneNotSupportedException e) {
			sm = StatusMessage.createErrorMessage("Cloning master copy failed.", e);
		} catch (Exception e) {
			sm = StatusMessage.createErrorMessage("Unable to create tag " + tagName, e);
		}
		return new OperationResult(sm, txDetails, nodeInformation);
	}

	@Override
	public OperationResult deleteTag(String applicationId, String tagName, TransactionDetails txDetails) throws OutOfSyncException {
		transactionHandler.ensureSyncStatusIsOk(false, "Cannot delete tag in runtime");

		StatusMessage sm;
		PushService pushService;
		try {
			pushService = Services.getPushService();
			WLPushManagementObjects masterCache = ((WLPushService)pushService).getPushManagementObjects().clone();
			pushService.deleteTag(applicationId, tagName);
			transactionHandler.addTransactionAction(
					new WLPushManagementObjectAction((WLPushService) pushService, masterCache, applicationId, null, null));
			sm = StatusMessage.createInfoMessage("Tag " + tagName + " deleted");
		} catch (CloneNotSupportedException e) {
			sm = StatusMessage.createErrorMessage("Cloning master copy failed.", e);
		} catch (Exception e) {
			sm = StatusMessage.createErrorMessage("Unable to delete tag " + tagName, e);
		}
		return new OperationResult(sm, txDetails, nodeInformation);
	}

	@Override
	public OperationResult setAPNSCredentials(String applicationId,
			String applicationUniqueName,
			PushAPNSCredentialsModel pushAPNSCredentials,
			TransactionDetails txDetails) throws OutOfSyncException {

		transactionHandler.ensureSyncStatusIsOk(false, "Cannot set APNS credentials in runtime");

		WLPushService pushService = (WLPushService) Services.getPushService();
		StatusMessage sm ;
		try {
			WLPushManagementObjects masterCache = pushService.getPushManagementObjects().clone();
		if (!pushService.applicationExists(applicationId)) {
			pushService.createApplication(applicationId);
		}
		PushApnsEnvironmentInfo apnsCredentials = new PushApnsEnvironmentInfo();
		apnsCredentials.setCertificate(pushAPNSCredentials.getCertificateFileName());
		apnsCredentials.setPassword(pushAPNSCredentials.getPassword());
		apnsCredentials.setCertificateBlob(pushAPNSCredentials.getData().getData());
		// Sandbox mode is inferred from the certificate file name alone:
		// "x-apns-certificate-sandbox.p12" sets it, and "apns-certificate-production.p12" does
		// not.
		apnsCredentials.setSandBox(pushAPNSCredentials.getCertificateFileName().contains("apns-certificate-sandbox.p12"));


		//  2 phase commit
		pushService.updateEnvironment(applicationId, applicationUniqueName, apnsCredentials, false);


		transactionHandler.addTransactionAction(
				new WLPushManagementObjectAction(pushService, masterCache, applicationUniqueName, apnsCredentials, null));

			sm = StatusMessage.createInfoMessage("Push notifications credentials for application " + applicationUniqueName + " is set successfully ");

		} catch (CloneNotSupportedException e) {
			sm = StatusMessage.createErrorMessage("Cloning master copy failed.", e);
		}
		return new OperationResult(sm, txDetails, nodeInformation);
	}

	@Override
	public OperationResult setMPNSCredentials(String applicationId,
			String applicationUniqueName,
			PushMPNSCredentialsModel pushMPNSCredentials,
			TransactionDetails txDetails) throws OutOfSyncException {

		transactionHandler.ensureSyncStatusIsOk(false, "Cannot set MPNS credentials in runtime");

		WLPushService pushService = (WLPushService) Services.getPushService();
		if (!pushService.applicationExists(applicationId)) {
			pushService.createApplication(applicationId);
		}
		PushMpnsEnvironmentInfo mpnsCredentials = new PushMpnsEnvironmentInfo();
		StatusMessage sm;
		try {
			WLPushManagementObjects masterCache = pushService.getPushManagementObjects().clone();
			// For authenticated MPNS, the keystore path, type and password come from the server's
			// SSL keystore configuration, and the keystore bytes are found by looking that path up
			// in the bundles; service name, key alias and alias password come from the request.
			if (pushMPNSCredentials.isAuthenticated()){
				RalsalorConfiguration conf = RalsalorConfiguration.getInstance();

				WLKeyStoreManager.WLKeystoreType keyStoreType = WLKeyStoreManager.WLKeystoreType.SSL_KEYSTORE;

				String path = conf.getStringProperty(keyStoreType.getPathPropertyName());
				Collection<InputStream> resources = RalsalorBundles.getInstance().lookupInBundles(path);
				byte[] fileBlob = GeneralUtil.getFileBlobForPush(resources);

				mpnsCredentials.setKeystoreFileName(path);
				mpnsCredentials.setKeystore(fileBlob);
				mpnsCredentials.setKeystoreType(conf.getStringProperty(keyStoreType.getTypePropertyName()));
				mpnsCredentials.setKeystorePassword(conf.getStringProperty(keyStoreType.getPasswordPropertyName()));
				mpnsCredentials.setServiceName(pushMPNSCredentials.getServiceName());
				mpnsCredentials.setKeyAlias(pushMPNSCredentials.getKeyAlias());
				mpnsCredentials.setKeyAliasPassword(pushMPNSCredentials.getKeyAliasPassword());
			}
			// The authenticated flag is stored in both cases; when false, none of the keystore or
			// alias fields are set.
			mpnsCredentials.setAuthenticated(pushMPNSCredentials.isAuthenticated());

			//  2 phase commit
			pushService.updateEnvironment(applicationId, applicationUniqueName, mpnsCredentials, false);

		transactionHandler.addTransactionAction(
				new WLPushManagementObjectAction(pushService, masterCache, applicationUniqueName, mpnsCredentials, null));

			sm = StatusMessage.createInfoMessage("Push notifications credentials for application " + applicationUniqueName + " is set successfully ");

		} catch (CloneNotSupportedException e) {
			sm = StatusMessage.createErrorMessage("Cloning master copy failed.", e);
		}


		return new OperationResult(sm, txDetails, nodeInformation);
	}

	@Override
	public OperationResult setWNSCredentials(String applicationId,
			String applicationUniqueName,
			PushWNSCredentialsModel pushWNSCredentials,
			TransactionDetails txDetails) throws OutOfSyncException {

		transactionHandler.ensureSyncStatusIsOk(false, "Cannot set WNS credentials in runtime");

		StatusMessage sm = null;
		WLPushService pushService = (WLPushService) Services.getPushService();
		PushWnsEnvironmentInfo wnsCredentials = new PushWnsEnvironmentInfo();
		try {
			WLPushManagementObjects masterCache = pushService.getPushManagementObjects().clone();

			if (!pushService.applicationExists(applicationId)) {
				pushService.createApplication(applicationId);
			}

			wnsCredentials.setPackageSID(pushWNSCredentials.getPackageSID());
			wnsCredentials.setClientSecret(pushWNSCredentials.getClientSecret());

			//  2 phase commit
			pushService.updateEnvironment(applicationId, applicationUniqueName, wnsCredentials, false);

			transactionHandler.addTransactionAction(new WLPushManagementObjectAction(pushService, masterCache,
					applicationUniqueName, wnsCredentials, null));

			sm = StatusMessage.createInfoMessage("Push notifications credentials for application " + applicationUniqueName + " is set successfully ");
		} catch (CloneNotSupportedException e) {
			sm = StatusMessage.createErrorMessage("Cloning master copy failed.", e);
		}
		return new OperationResult(sm, txDetails, nodeInformation);
	}

	@Override
	public OperationResult deleteSubscriptions(String applicationId,
			String deviceId, String tagName, TransactionDetails txDetails)
			throws OutOfSyncException {
		transactionHandler.ensureSyncStatusIsOk(false, "Cannot delete subscriptions in runtime");

		StatusMessage sm = null;
		try {

			if (txDetails.isDbMaster()) {
				PushService pushService = Services.getPushService();
				List<PushSubscription> subscriptions = pushService.getSubscriptions(applicationId, deviceId, null, tagName, 0, 0, null);
				if (subscriptions.size() > 0) {
					Iterator<PushSubscription> iterator = subscriptions.iterator();
					while (iterator.hasNext()) {
						PushSubscription pushSubscription = iterator.next();
						pushService.unsubscribe(pushSubscription);
					}
					sm = StatusMessage.createInfoMessage (tagName + " tag of application " + applicationId + " and device " + deviceId + " unsubscribed");
				} else {
					sm = StatusMessage.createInfoMessage ("Unsubscribe of tag '" +  tagName + " of application " + applicationId + " and device " + deviceId + "' failed." );
				}
			} else {
				// Non-master nodes only log here and leave the removal to another node.
				logger.debug("deleteSubscriptions", "this is not master copy. tag " + tagName + " of application " + applicationId + " and device " + deviceId + " subscriptions will be removed by another node." );
			}
		} catch (Exception ex) {
			sm = StatusMessage.createErrorMessage("Unsubscribe of tag '" +  tagName + " of application " + applicationId + " and device " + deviceId + "' failed" ,ex);
		}

		return new OperationResult(sm, txDetails, nodeInformation);
	}

	@Override
	public OperationResult deleteDevice(String applicationId, String deviceId,
			TransactionDetails txDetails) throws OutOfSyncException {
		transactionHandler.ensureSyncStatusIsOk(false, "Cannot delete device in runtime");

		StatusMessage sm;
		try {
			if (txDetails.isDbMaster()) {
				PushService pushService = Services.getPushService();
				pushService.unregisterDevice(applicationId, deviceId);

			} else {
				logger.debug("deleteDevice", "this is not master copy. device " + deviceId + " of application " + applicationId + "  will be removed by another node." );
			}
			sm = StatusMessage.createInfoMessage(deviceId + " device of application " + applicationId +  " deleted.");
		} catch (Exception ex) {
			sm = StatusMessage.createErrorMessage("Deletion of device '" +  deviceId + " of application " + applicationId + "' failed" ,ex);
		}
		
		return new OperationResult(sm, txDetails, nodeInformation);
	}
	
	/**
	 * The event source's qualified name, as a string, serves both as the model's name and as the
	 * tag whose sent-message count is read from the reports service.
	 */
	private EventSourceModel createModel(EventSource eventSource) {
		
		String qname = eventSource.getQName().toString();
		long numberOfSubscribedUsers = eventSource.getNumberOfSubscribedUsers();
		PushService pushService = Services.getPushService();
		PushReportsService pushReportsService = pushService.getReportsService();
		long numberOfMessagesSent = pushReportsService.getCountForTag(qname);
		EventSourceModel eventSrcModel = new EventSourceModel(qname, numberOfSubscribedUsers, numberOfMessagesSent);
		return eventSrcModel;
	}
	
	/**
	 * Looked up from the bean factory on each call rather than stored in a field like the
	 * transaction handler.
	 */
	private AdapterManager getAdapterManager() {
		return (AdapterManager) RssBrokerUtils.getBeanFactory().getBean("adapterManager");
	}
	

	/**
	 * Pairs the per-platform device and user subscription counts with the platform type for
	 * getAllPushApplications.
	 */
	private MediatorSubscriptions getMediatorSubscriptions(String appId, Platform platform) {
		PushService pushService = Services.getPushService();
		Long devicesCount = pushService.getDeviceSubscriptionCount(appId, platform);
		Long usersCount = pushService.getUserSubscriptionCount(appId, platform);
		return new MediatorSubscriptions(devicesCount, usersCount, platform.getType());
	}

	/**
	 * Application-wide device and user subscription counts, not split by platform.
	 */
	private Subscriptions getSubscriptions(String appId) {
		PushService pushService = Services.getPushService();
		Long devicesCount = pushService.getDeviceSubscriptionCount(appId);
		Long usersCount = pushService.getUserSubscriptionCount(appId);
		return new Subscriptions(devicesCount, usersCount);
	}
	
	
	/**
	 * A null tag falls back to the application-wide subscription count; otherwise only
	 * subscriptions to that tag are counted.
	 */
	private long getSubscriptionsByAppIdTagCount(String appId, String tagName) {
		
		PushService pushService = Services.getPushService();
		if(tagName != null) {
			return pushService.getSubscriptionCount(appId, tagName);
		}
		
		return pushService.getSubscriptionCount(appId);
	}
	
	private long getDevicesByAppIdCount(String appId) {
		
		PushService pushService = Services.getPushService();
		return pushService.getDeviceCount(appId);
	}
	
	/**
	 * The platform is reported by its enum constant name, and the model carries the device's token
	 * as well as the device and user ids.
	 */
	private PushDeviceModel createDeviceModel(PushDevice pushDevice) {
		return new PushDeviceModel(pushDevice.getDeviceId(), pushDevice.getUserId(), pushDevice.getPlatform().name(), pushDevice.getToken());
	}
	
	/**
	 * Maps a subscription to its device id, user id and tag name only.
	 */
	private PushSubscriptionModel createSubscriptionModel(PushSubscription pushSubscription) {
		return new PushSubscriptionModel(pushSubscription.getDeviceId(), pushSubscription.getUserId(), pushSubscription.getTagName());
	}
}
