package com.ibm.pushworks.server.notification.gcm;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.core.PushServiceListener;
import com.ibm.pushworks.server.exceptions.GCMException;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * One Sender handles pushing notifications to GCM for an individual GCM Sender Key.
 * One sender is closely associated with one GCM mediator and only lives as long
 * as the mediator. One sender gets shared between all Pushworks environments which use
 * the same GCM Sender Key.
 *
 */
public class GCMSender {

	// Limit of the number of outstanding messages pending for resend while GCM quota is reached.
	private static final int MAX_SENDER_QUEUE_LENGTH = 50000;

	//if the requested Retry-After exceeds this amount of time, we dump the queue.
	private static final int MAX_SENDER_WAIT_SEC = 600;

	public static final String GCM_SEND_ENDPOINT = "https://android.googleapis.com/gcm/send";
	public static final String GCM_NOTIFICATION_ENDPOINT = "https://android.googleapis.com/gcm/notification";
	public static final String GCM_NOTIFICATION_KEY = "notification_key";

	private final GCMMediator mediator;
	private final String senderAPIKey;
	private String senderId ;  // senderId is the GCM Project Number.
	
	private boolean failedAuthentication = false;

	//quota limiter for this particular sender.
	private final TimeoutQueue senderQuota;

	//environments registered for this sender
	private Set<String> registeredEnvironments = new HashSet<String>();

	private static final PushWorksLogger logger = new PushWorksLogger(GCMSender.class, BaseLogger.MessagesBundles.CORE);
	

	public GCMSender(GCMMediator mediator, String senderAPIKey, String senderId) {
		this.mediator = mediator;
		this.senderAPIKey = senderAPIKey;
		this.senderId = senderId;

		// The sender key must be at least 8 characters, or substring throws; only this prefix goes
		// into the queue's thread name.
		senderQuota = new TimeoutQueue("GCM-sender-" + senderAPIKey.substring(0, 8), MAX_SENDER_QUEUE_LENGTH,
					    MAX_SENDER_WAIT_SEC, new TimeoutQueue.ResendAction() {

				@Override
				public void resend(GCMNotification notification, TimeoutQueue queue) {
					// Items queued while GCM asked us to back off are handed back to the mediator
					// when the timeout passes.
					mediator.sendOrWait(notification, false);
				}
			});
	}

	public void destroy() {
		senderQuota.destroy();
	}

	public boolean isClear(GCMNotification notification) {
		return senderQuota.isClear(notification);
	}

	/**
	 * Returns -1 when nothing more should be retried, or the seconds to wait before retrying the
	 * whole notification. Network and read errors and 5xx responses without a Retry-After header
	 * give 0.
	 */
	public int sendAndVerify(HttpClient client, GCMNotification notification) {
		PushServiceListener listener = mediator.getPushService().getPushServiceListener();

		//if previous attempts have failed authentication, also fail immediately.
		if (failedAuthentication) {
			logger.error("sendAndVerify", "logger.errorSendingGCMPushAuthError", notification.getRegistrationIds());

			// increment error count for this message being dropped on the floor
			mediator.incrementMessageErrorsCount(notification.getApplicationId(), notification.getTagId(), "previousAuthenticationFailed");
			return -1;
		}

		try {
			GCMMulticastResult gcmMulticastResult = sendNoRetry(client, notification);
			
			/* 
			 * A HTTP status code 200 from GCM does not mean the message was sent. The error may exist at message individual level. Parse it and log message delivery individually.
			 */
			for (int i = 0; i < gcmMulticastResult.getResults().size(); i++) {
				String registrationId = notification.getRegistrationIds().get(i);
				GCMResult result = gcmMulticastResult.getResults().get(i);
				GCMErrorMessage errorCode = result.getErrorCode();



				if (errorCode != null) {
					// increment error count
					mediator.incrementMessageErrorsCount(
							notification.getApplicationId(),
							notification.getTagId(),
							errorCode.toString());
					switch (errorCode) {
						case Unavailable: //timeout - can be retried
						case InternalServerError: //internal server error - can be retried
							// No action here: sendNoRetry has already queued these IDs for a
							// delayed resend.
							break;
						case MismatchSenderId:
						case MissingRegistration:
						case NotRegistered:
						case InvalidRegistration:
							//all these are unrecoverable and require removal of this device from the device DB.
							logger.error("sendAndVerify", "logger.deviceRegistrationID", registrationId, errorCode);
							// Delete the device belonging to the registration id being targeted
							mediator.invalidDevice(registrationId);
							break;
						case MessageTooBig:
						case InvalidTtl:
							//not recoverable
							logger.error("sendAndVerify", "logger.errorSendingGCMPushToRegistrationId", registrationId, errorCode);
							break;
						default:
							logger.error("sendAndVerify", "logger.errorSendingGCMPushToRegistrationId", registrationId, errorCode);
							break;
					}
				} else {
					// increment sent count
					mediator.incrementMessageSentCount(notification.getApplicationId(), notification.getTagId());

					//request canonical device id update
					String canonicalRegistrationId = result.getCanonicalRegistrationId();
					// A canonical ID means GCM knows the device under a newer ID; later sends
					// should use that ID.
					if (StringUtils.isNotEmpty(canonicalRegistrationId)) {
						/*
						 * Re-point the subscription to the given deviceId to the new deviceId canonicalRegistrationId
						 * Hash canonicalRegistrationId in the DB and use it as the new id for the device DB object.
						 */
						mediator.updateDeviceSubsciption(registrationId, canonicalRegistrationId);
					}
					
					if (listener != null) {
						listener.logNotificationActivity(
								null, // GLA serviceId. PushWorks does not know or care what this is. 
								null, //userId 
								notification.getTagId(), 
								notification.getEnvironmentId(), 
								null, //sparkGuid 
								"GCM", //notificationService name
								1 // item count
						);
					}
				}
			}
			
		} catch (GCMException e) {
			//handle retry.
			if (e.isRetryPossible()) {
				// A retryable failure returns its delay so the caller can resend the whole
				// notification.
				return e.getRetryAfter();
			}
			logger.error(e, "sendAndVerify", "logger.invokeGCMFailed");
		}
		return -1;
	}

	public void registerEnvironment(String environmentId) {
		// Registering an environment clears an earlier auth failure, so sending starts again with
		// this key.
		failedAuthentication = false;
		registeredEnvironments.add(environmentId);
	}

	public boolean unregisterEnvironment(String environmentId) {
		// True once no environment uses this sender, so the caller knows it can be destroyed.
		registeredEnvironments.remove(environmentId);
		return registeredEnvironments.isEmpty();
	}

	/**
	 * Registration IDs can be processed in bulk.  When they are submitted to GCM, all of same message should be sent as a batch.
	 * @throws GCMException 
	 */
	private GCMMulticastResult sendNoRetry(HttpClient client, GCMNotification notification) throws GCMException {
		// The whole batch of registration IDs goes in one request, and the results come back in
		// the same order.
		String requestBody = notification.getMessage().toJson().toString();
		logger.debug("sendNoRetry", "Sending JSON to GCM server: " + requestBody);

		HttpPost request = new HttpPost(GCM_SEND_ENDPOINT);
		HttpEntity jsonEntity = new StringEntity(requestBody, ContentType.APPLICATION_JSON);
		request.setEntity(jsonEntity );
		request.setHeader("Authorization", "key=" + this.senderAPIKey);

		HttpResponse httpResponse = null;
		try {
			httpResponse = client.execute(request);
		} catch (ClientProtocolException e) {
			throw new GCMException(0, "Error while invoking request", e);
		} catch (IOException e) {
			throw new GCMException(0, "Error while invoking request", e);
		}
		
		GCMMulticastResult result = null;
		
		try {
			StatusLine statusLine = httpResponse.getStatusLine();
			int httpResponseCode = statusLine.getStatusCode();
			// Any 5xx response is retryable after the delay in the Retry-After header, or 0 if
			// that header is absent.
			if (httpResponseCode / 100 == 5) {
				throw new GCMException(parseRetryAfterHeader(httpResponse), statusLine.toString());
			} if (httpResponseCode == 401) {
				// Blocks all later sends from this sender until an environment registers again.
				failedAuthentication = true;
				// Only the first 8 characters of the key go into the message.
				throw new GCMException("Authentication has failed for sender key starting with '" + this.senderAPIKey.substring(0, 8) + "'");
			} else if (httpResponseCode == 400) {
				throw new GCMException("Invalid JSON content passed when invoking the Google GCM push service.");
			} else if (httpResponseCode != 200) {
				throw new GCMException("Unexpected response code "+httpResponse.getStatusLine().toString()+" when invoking Google GCM push service.");
			}
			
			// http code 200		
			InputStream is =null;
			
			try {
				is = httpResponse.getEntity().getContent();
			} 
			catch (IllegalStateException e) {
				throw new GCMException(0, "Error while retrieving server response", e);
			}			
			catch (IOException e) {
				throw new GCMException(0, "Error while retrieving server response", e);
			}		
	
			try {
				result = GCMMulticastResult.parse(is);
			}
			catch (IOException e) {
				throw new GCMException(0, "Error parsing server response json", e);
			}			
			
			// On partial failure only the Unavailable and InternalServerError IDs are kept. They
			// are wrapped in a new notification and queued behind the Retry-After delay. Other
			// failures are handled per result in sendAndVerify.
			if (result.getFailure()>0) {
				List<String> registrationIds = new ArrayList<String>();
				for (int i = 0; i < result.getResults().size(); i++) {
					GCMResult gcmResult = result.getResults().get(i);
					GCMErrorMessage errorCode = gcmResult.getErrorCode();
					if (errorCode != null) {
						switch (errorCode) {
							case Unavailable: //timeout - can be retried
							case InternalServerError: //internal server error - can be retried
								String registrationId = notification.getRegistrationIds().get(i);
								registrationIds.add(registrationId);
							// Unavailable and InternalServerError fall through to here after
							// collecting their ID. Every other code is ignored.
							default:
								break;
						}
					}
				}
				
				if (registrationIds.size()>0) {
					int retryAfterSecs = parseRetryAfterHeader(httpResponse);
					// This replaces any earlier timeout for this sender. With no header the delay
					// is 0, so the resend loop picks the item up at once.
					senderQuota.setTimeout(retryAfterSecs, new GCMNotification(notification, registrationIds));
				}
			}
		}
		finally {
			// ensure we read the full content from the connection so the connection can be reused
			if (httpResponse != null) {
				HttpEntity entity = httpResponse.getEntity();
				try {
					entity.consumeContent();
				} catch (IOException e) {
					logger.error(e, "sendNoRetry", "logger.errorSendingGCMPush", e.getLocalizedMessage());
				}	
			}

		}

		return result;
	}

	/**
	 * Only the first Retry-After header is read. Returns 0 when it is missing or can't be parsed.
	 * "120" gives 120. A date gives the seconds from now, which is negative if the date has
	 * already passed.
	 */
	private int parseRetryAfterHeader(HttpResponse httpResponse) {
		Header[] headers = httpResponse.getHeaders("Retry-After");
		
		String retryAfterStr = null;
		if(headers!=null && headers.length!=0)
			retryAfterStr = headers[0].getValue();
		
		if (retryAfterStr != null) {
			try {
				//Retry-After header may be specified as integer number of seconds
				return Integer.parseInt(retryAfterStr);
				
			} catch (NumberFormatException e) {
				//or it may be specified as an absolute HTTP date-time.
				try {
					Date date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(retryAfterStr);
					return (int) ((date.getTime() - System.currentTimeMillis())/1000);
				} catch (ParseException e2) {
					logger.warn("parseRetryAfterHeader", "logger.unableParseHeader", retryAfterStr);
				}
			}
		}
		return 0;
	}

	protected String getSenderId() {
		return senderId;
	}

	protected void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	/**
	 * push GCM api to create notification key
	 * 
	 * {
	 *	  "operation": "<operation>", //add or create etc
	 *	  "notification_key_name": "appUser-name", //notification unique ID
	 *	  "registration_ids": ["4", "8", "15", "16", "23", "42"]
	 *	}
	 *
	 *{
	 *		"notification_key" : "notificationKey123"
	 * }
	 */
	public String addTokenToAndroidKey(HttpClient client, String token, String userId, String androidKey) throws GCMException {
		
		JSONObject requestBody = new JSONObject();
		// With no existing key a new notification key is created under the user ID. Otherwise the
		// token is added to the given key.
		if(androidKey ==null){
			requestBody.put("operation", "create");
		}else{
			requestBody.put("operation", "add");
			requestBody.put("notification_key", androidKey);
		}
		requestBody.put("notification_key_name",userId);
		JSONArray regIds = new JSONArray();
		regIds.add(token);
		requestBody.put("registration_ids", regIds);
		
		HttpEntity jsonEntity = new StringEntity(requestBody.toString(), ContentType.APPLICATION_JSON);
		
		return sendToGCM(client,jsonEntity);
	}
	
	
	/*
	 * {
	  "operation": "remove", //supported type :add, remove, create
	  "notification_key_name": "appUser-name",
	  "notification_key": "<notification_key>",
	  "registration_ids": ["4", "8", "15", "16", "23", "42"]
	}
	 */
	public String deleteTokenFromAndroidKey(HttpClient client, String token, String userId, String androidKey) throws GCMException {
		JSONObject requestBody = new JSONObject();
		requestBody.put("operation", "remove");
		requestBody.put("notification_key",androidKey);
		requestBody.put("notification_key_name", userId);
		
		JSONArray regIds = new JSONArray();
		regIds.add(token);
		requestBody.put("registration_ids", regIds);
		HttpEntity jsonEntity = new StringEntity(requestBody.toString(), ContentType.APPLICATION_JSON);
		return sendToGCM(client, jsonEntity);
	}
	
	/**
	 * Returns the notification_key from a 200 response, or null if the response has none. Any
	 * other status throws.
	 */
	private String sendToGCM(HttpClient client, HttpEntity jsonEntity) throws GCMException{
		String key = null;
		HttpPost request = new HttpPost(GCM_NOTIFICATION_ENDPOINT);
		request.setEntity(jsonEntity );
		request.setHeader("Authorization", "key=" + this.senderAPIKey);
		// The notification key endpoint also needs the project number, not only the API key.
		request.setHeader("project_id", this.senderId);

		HttpResponse httpResponse;
		try {
			httpResponse = client.execute(request);
		} catch (ClientProtocolException e) {
			throw new GCMException(0, "Error while invoking request", e);
		} catch (IOException e) {
			throw new GCMException(0, "Error while invoking request", e);
		}
		
		try {
			StatusLine statusLine = httpResponse.getStatusLine();
			int httpResponseCode = statusLine.getStatusCode();
		
			
			if (httpResponseCode == 400) {
				//JSON response may have contained an "error" tag
				InputStream is =null;
				try {
					is = httpResponse.getEntity().getContent();
					JSONObject jsonResponse = JSONObject.parse(is);
					String error = (String)jsonResponse.get("error");
					// GCM's own error text is preferred over the generic status message.
					if (error != null) {
						throw new GCMException(error);
					}
					throw new GCMException("Returned "+httpResponse.getStatusLine().toString()+" when invoking GCM push service to get the notification key.");
				}
				catch (IllegalStateException e) {
					throw new GCMException(0, "Error while retrieving server response", e);
				}
				catch (IOException e) {
					throw new GCMException(0, "Error while retrieving/parsing server response", e);
				}
			}
			//success
			else if(httpResponseCode ==200) {
				// http code 200
				InputStream is = null;
				try {
					is = httpResponse.getEntity().getContent();
				} 
				catch (IllegalStateException e) {
					throw new GCMException(0, "Error while retrieving server response", e);
				}			
				catch (IOException e) {
					throw new GCMException(0, "Error while retrieving server response", e);
				}			
		
				try {
					JSONObject jsonResponse = JSONObject.parse(is);
					key = (String) jsonResponse.get("notification_key");
				}
				catch (IOException e) {
					throw new GCMException(0, "Error parsing server response json", e);
				}			
				return key;
			}else{
				//any other response code is a failure
				throw new GCMException("Returned "+httpResponse.getStatusLine().toString()+" when invoking GCM push service to get the notification key.");
			
			}
		}
		finally {
			// The entity is consumed on every path, including thrown exceptions, so the connection
			// can be reused.
			if (httpResponse != null) {
				HttpEntity entity = httpResponse.getEntity();
				try {
					EntityUtils.consume(entity);
				} catch (IOException e) {
					logger.error(e, "sendToGCM", "logger.errorGeneratingGCMKey", e.getLocalizedMessage());
				}	
			}
		}
	}

}
