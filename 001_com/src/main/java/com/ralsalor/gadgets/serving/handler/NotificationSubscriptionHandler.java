/*
 * Handles push notification requests for an application. Each POST names exactly one operation by
 * the presence of a parameter: subscribe, unsubscribe, updateToken, getTags or unregister. doPost
 * resolves the application id, calls the matching method on the dataAccessService bean and writes
 * that call's InvocationResult as JSON. The private parameter helpers turn a missing mandatory
 * value into an ILLEGAL_HTTP_REQUEST error, while optional values may come back null.
 */
package com.ralsalor.gadgets.serving.handler;

import com.ibm.json.java.JSONObject;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.util.GeneralUtil;
import com.ralsalor.core.Messages;
import com.ralsalor.core.exceptions.InstrumentedException;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.gadgets.serving.handler.query.JSONMessages;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.server.integration.api.DataAccessService;
import com.ralsalor.server.integration.api.EventSourceQName;
import com.ralsalor.server.integration.api.InvocationResult;
import com.ralsalor.server.util.SMSUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class NotificationSubscriptionHandler extends APIMethodHandler {

	/**
	 * Request parameter names. Each action flag is tested only for presence, so its value can be
	 * anything; only the value of subscribe and updateToken is used.
	 */
	static final String SUBSCRIBE = "subscribe";
	static final String UNSUBSCRIBE = "unsubscribe";
	static final String UPDATE_TOKEN = "updateToken";
	static final String APP_USER_ID = "appUserId";
	static final String ADAPTER = "adapter";
	static final String EVENT_SOURCE = "eventSource";
	static final String ALIAS = "alias";
	static final String TRANSPORT = "transport";
	static final String PHONENUMBER = "phoneNumber";
	/**
	 * Compared case-insensitively with the transport parameter, so sms and Sms also select the SMS
	 * path.
	 */
	static final String TRANSPORT_SMS = "SMS";
	static final String TAG = "tag";
	static final String GET_TAGS = "getTags";
	static final String UNREGISTERDEVICE = "unregister";
	static final String DEVICE_ID = "deviceId";

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(NotificationSubscriptionHandler.class, RalsalorLogger.MessagesBundles.CORE);

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp, GadgetAPIRequestCoder.GadgetRequestInfo info) throws ServletException, IOException {

		boolean doSubscribe = req.getParameter(SUBSCRIBE) != null;
		boolean doUnsubscribe = req.getParameter(UNSUBSCRIBE) != null;
		boolean doUpdateToken = req.getParameter(UPDATE_TOKEN) != null;
		boolean doGetTags = req.getParameter(GET_TAGS) != null;
		boolean doUnregisterDevice = req.getParameter(UNREGISTERDEVICE) != null;

		// Counting the flags enforces that exactly one action is chosen. No flag, or for example
		// subscribe plus getTags (count 2), is rejected before any service call. This also
		// guarantees that one of the branches below assigns result.
		int count = 0;
		count += doSubscribe ? 1 : 0;
		count += doUnsubscribe ? 1 : 0;
		count += doUpdateToken ? 1 : 0;
		count += doGetTags ? 1 : 0;
		count += doUnregisterDevice ? 1 : 0;
		
		if (count != 1) {
			throw new InstrumentedException("Exactly one of '" + SUBSCRIBE + "', '" + UNSUBSCRIBE + "', '" + GET_TAGS + "', '" + UNREGISTERDEVICE + "', or '"	+ UPDATE_TOKEN + "'parameters must be passed on the request", null,
					JSONMessages.ILLEGAL_HTTP_REQUEST);
		}

		String transport = req.getParameter(TRANSPORT);
		boolean isSms = transport != null && transport.equalsIgnoreCase(TRANSPORT_SMS);

		RalsalorApplicationEnvironmentRuntime appEnv = GadgetUtils.getApplicationEnvironmentFrom(info);
		// SMS requests use an SMS-specific id derived from the environment name; all other
		// requests use the environment's unique name.
		String applicationId = (isSms ? GadgetUtils.getSMSApplicationId(appEnv.getName()) : appEnv.getUniqueName());

		InvocationResult result = null;

		if (doSubscribe || doUnsubscribe) {

			String tag = req.getParameter(TAG);
			boolean tagEmpty = StringUtils.isEmpty(tag);

			// Without a tag, the request targets an adapter event source and needs both adapter
			// and eventSource. With a tag, only the tag and the application id are passed.
			if (tagEmpty) {
				String adapter = getMandatoryParameter(req, ADAPTER);
				String eventSource = getMandatoryParameter(req, EVENT_SOURCE);
				String userId = getOptionalParameter(req, APP_USER_ID);

				EventSourceQName eventSourceQName = new EventSourceQName(adapter, eventSource);

				if (doSubscribe) {
					String subscribeParam = req.getParameter(SUBSCRIBE);
					String phoneNumber = req.getParameter(PHONENUMBER);

					// SMS checks run in order: missing phone number, no gateway set on the
					// environment, then invalid characters. Only a number that passes all three is
					// normalized before use.
					if (isSms) {
						if (phoneNumber == null) {
							throw new RuntimeException("Phone number cannot be null for SMS subscription");
						}

						if (StringUtils.isEmpty(appEnv.getSmsGateway())) {
							logger.error("doPost", Messages.logger.gatewayNotSpecified);
							throw new RuntimeException("SMS gateway is not specified in application descriptor.");
						}

						if (!SMSUtils.validatePhoneNumber(phoneNumber)) {
							logger.error("doPost", Messages.logger.invalidPhoneNumber, phoneNumber);
							throw new RuntimeException("Phone Number " + phoneNumber
									+ " is invalid. The only valid characters in a phone number are - , + , white spaces and numbers. ");
						}
						phoneNumber = SMSUtils.normalizePhoneNumber(phoneNumber);
					}

					// The alias is mandatory only for subscribe. Outside SMS, phoneNumber is
					// passed as received, possibly null.
					String alias = getMandatoryParameter(req, ALIAS);
					result = getDataAccessService().subscribeNotifications(eventSourceQName, alias, applicationId, subscribeParam, phoneNumber, userId);

				} else {
					// Unsubscribe passes the raw transport value and no alias; the value of the
					// unsubscribe parameter is not consulted.
					result = getDataAccessService().unsubscribeNotifications(eventSourceQName, applicationId, transport, null, userId);
				}

			} else {

				if (doSubscribe) {
					result = getDataAccessService().subscribeTagNotifications(tag, applicationId);
				} else {
					result = getDataAccessService().unsubscribeTagNotifications(tag, applicationId);
				}
			}

		} else if (doUpdateToken) {
			String token = getMandatoryParameter(req, UPDATE_TOKEN);
			String appUserId = getOptionalParameter(req, APP_USER_ID);
			// The platform version header is preferred; when it is absent, the version is derived
			// from the app details header.
			String platformVersion = req.getHeader("x-wl-platform-version"); 
			if (platformVersion == null) {
				String appDetailsHeader = req.getHeader("x-wl-app-details"); 
				platformVersion = GeneralUtil.getWLClientPlatformVersion(appDetailsHeader);
			}
			// The token update also carries the gadget environment id from the request info.
			result = getDataAccessService().updateDeviceToken(applicationId, token, appUserId, platformVersion, info.getGadgetEnvironment().getId());
		}
		else if (doGetTags) {
			String platformVersion = req.getHeader("x-wl-app-details"); 
			if (platformVersion == null) {
				String appDetailsHeader = req.getHeader("x-wl-app-details"); 
				platformVersion = GeneralUtil.getWLClientPlatformVersion(appDetailsHeader);
			}
			result = getDataAccessService().getTags(applicationId);
		}
		else if (doUnregisterDevice) {
			String platformVersion = req.getHeader("x-wl-app-details"); 
			if (platformVersion == null) {
				String appDetailsHeader = req.getHeader("x-wl-app-details"); 
				platformVersion = GeneralUtil.getWLClientPlatformVersion(appDetailsHeader);
			}
			// deviceId is not checked, so a missing one reaches unregisterDevice as null.
			String deviceId = req.getParameter(DEVICE_ID);
			result = getDataAccessService().unregisterDevice(applicationId, deviceId);
			
		}

		JSONObject json = result.toJSON();
		setJSONResponse(req, json);

	}

	private String getParameter(HttpServletRequest req, String name) {
		String value = req.getParameter(name);
		return value;
	}

	/**
	 * Throws rather than returning null, so callers can use the value directly; an empty string
	 * still passes.
	 */
	private String getMandatoryParameter(HttpServletRequest req, String name) {
		String value = getParameter(req, name);
		if (value == null) {
			throw new InstrumentedException("Mandatory parameter '" + name + "' is missing.", null, JSONMessages.ILLEGAL_HTTP_REQUEST);
		}
		return value;
	}

	private String getOptionalParameter(HttpServletRequest req, String name) {
		return getParameter(req, name);
	}

	/**
	 * Looked up from the bean factory on every call rather than kept in a field.
	 */
	private DataAccessService getDataAccessService() {
		return (DataAccessService) RssBrokerUtils.getBeanFactory().getBean("dataAccessService");
	}
}
