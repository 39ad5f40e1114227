/*
 * Sends Windows push notifications over HTTP, one message per sendAndVerify call, to the address
 * each message carries. Before sending, it gets an OAuth bearer token from the token endpoint
 * using the package SID and client secret, and reuses that token until its stored end time passes.
 * sendAndVerify sets request headers from the message subtype and options, then posts the message.
 * It maps the response status to mediator counters, subscription expiry, a token refresh or a
 * retry delay, and returns that delay to the caller. The token and its end time are shared by
 * every caller of this instance, and the retry queue built in the constructor hands queued
 * messages back to the mediator.
 */
package com.ibm.pushworks.server.notification.wns;

import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.common.PushHttpClientBuilder;
import com.ibm.pushworks.server.core.PushServiceListener;
import com.ibm.pushworks.server.core.api.PushWnsEnvironmentInfo;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.notification.windows.WindowsMessage;
import com.ibm.pushworks.server.notification.windows.WindowsRetryQueue;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class WNSSender {
	
	private static final PushWorksLogger logger = new PushWorksLogger(WNSSender.class,BaseLogger.MessagesBundles.CORE);
	
	private final WNSMediator mediator;
	private final HttpClient httpClient;
	private final String packageSID;
	private final String clientSecret;
	/**
	 * Stays null until the first successful token fetch; while it is null, every send returns -1
	 * without contacting the service.
	 */
	private String oAuthToken;
	/**
	 * Compared against System.currentTimeMillis(); the 401 handler sets it to 0 so that the next
	 * getOAuthToken call fetches a new token.
	 */
	private long oAuthTokenEndTime;
	private Object oAuthTokenLock = new Object();
	private final WindowsRetryQueue retryQueue;
	/**
	 * Capacity handed to the retry queue below.
	 */
	private static final int MAX_SENDER_QUEUE_LENGTH = 50000;
	private static final String WNS_TOKEN_ENDPOINT = "https://login.live.com/accesstoken.srf";
	
	public WNSSender(final WNSMediator mediator,PushWnsEnvironmentInfo wnsCredentials,String environmentId) {
		this.mediator = mediator;
		
		this.packageSID = wnsCredentials.getPackageSID();
		this.clientSecret = wnsCredentials.getClientSecret();
		
		final PushHttpClientBuilder clientBuilder = new PushHttpClientBuilder();
		clientBuilder.withConnections(mediator.getMaxConnections());
		clientBuilder.withCookiePolicy("ignoreCookies");
		clientBuilder.withSocketTimeout(15000);
		clientBuilder.withConnectionTimeout(15000);
		this.httpClient = clientBuilder.build();
		
		// Only WNSMessage instances are resent, through mediator.sendOrWait; any other
		// WindowsMessage handed to the queue is ignored.
		this.retryQueue = new WindowsRetryQueue("WNS-sender-" + environmentId,MAX_SENDER_QUEUE_LENGTH,new WindowsRetryQueue.ResendAction() {
			@Override
			public void resend(WindowsMessage message) {
				if(message instanceof WNSMessage) {
					mediator.sendOrWait((WNSMessage)message);
				}
			}
		});
	}
	
	public void destroy() {
		this.httpClient.getConnectionManager().shutdown();
	}
	
	public boolean isClear(WNSMessage message) {
		return true;
	}
	
	/**
	 * Returns a retry hint. It is 1 after a 401 once the token has been refreshed, and 0 after a
	 * 500 or 503 that is still inside its back-off window. It is -1 in every other case: success,
	 * rejection, transport failure, an exhausted back-off window or no token at all.
	 */
	public int sendAndVerify(final WNSMessage message) {
		
		// getOAuthToken fetches only when the token is null or past its end time. A failed fetch
		// keeps any earlier token, so a null here means no token has ever been obtained.
		synchronized(oAuthTokenLock) {
			getOAuthToken();
			if(oAuthToken == null) {
				return -1;
			}
		}
		
		final HttpPost request = new HttpPost(message.uri());
		final byte[] bodyContent = message.toMessage();
		final HttpEntity requestBody = new ByteArrayEntity(bodyContent); 
		request.setEntity(requestBody);
		request.setHeader("Content-Type","text/xml");
		request.setHeader("X-WNS-RequestForStatus","true");
		
		// An expiration time of zero means no TTL header is sent.
		if(message.expirationTime() != 0) {
			request.setHeader("X-WNS-TTL",String.valueOf(message.expirationTime()));
		}
		
		String cachePolicy = message.cachePolicy();
		// Only the exact values "cache" and "no-cache" are forwarded; any other value is left off
		// the request.
		if((cachePolicy != null) && (cachePolicy.equals("cache") || cachePolicy.equals("no-cache"))) {
			request.setHeader("X-WNS-Cache-Policy",cachePolicy);
		}
		
		// The subtype selects X-WNS-Type, and an unknown subtype throws before any network call.
		// Raw messages also replace the text/xml content type with application/octet-stream.
		if(message instanceof WNSTileMessage) {
			request.setHeader("X-WNS-Type","wns/tile");
			WNSTileMessage tileMessage = (WNSTileMessage)message;
			String tag = tileMessage.getTag();
			if(tag != null) {
				request.setHeader("X-WNS-Tag",tag);
			}
		} else if(message instanceof WNSToastMessage) {
			request.setHeader("X-WNS-Type","wns/toast");
		} else if(message instanceof WNSBadgeMessage) {
			request.setHeader("X-WNS-Type","wns/badge");
		} else if(message instanceof WNSRawMessage) {
			request.setHeader("X-WNS-Type","wns/raw");
			request.setHeader("Content-Type", "application/octet-stream");
		} else { 
			throw new RuntimeException("Unsupported WNS message type");
		}
		
		request.setHeader("Authorization", "Bearer " + this.oAuthToken);
		
		int retryWaitSeconds = -1;
		HttpResponse httpResponse = null;
		
		this.mediator.getPushService().getPushServiceListener();
		
		try {
			
			httpResponse = this.httpClient.execute(request);
			final StatusLine statusLine = httpResponse.getStatusLine();
			final int httpResponseCode = statusLine.getStatusCode();
			final String httpReasonPhrase = statusLine.getReasonPhrase();
			
			// getHeaderValue returns "" for a missing header, so the status comparisons below
			// never see null.
			String deviceConnectionStatus = getHeaderValue(httpResponse, "X-WNS-DeviceConnectionStatus");
			String notificationStatus = getHeaderValue(httpResponse, "X-WNS-NotificationStatus");
			String msgId = getHeaderValue(httpResponse, "X-WNS-Msg-ID");
			String debugTrace = getHeaderValue(httpResponse, "X-WNS-Debug-Trace");
			String status = getHeaderValue(httpResponse, "X-WNS-Status");
			String errorDescription = getHeaderValue(httpResponse, "X-WNS-Error-Description");
			
			logger.debug("sendAndVerify", "WNS Response Headers : { X-WNS-Msg-ID:" + msgId + ", X-WNS-Debug-Trace:" + debugTrace + ", X-WNS-Status:" + status + "', X-WNS-NotificationStatus: '" + notificationStatus + ", X-WNS-DeviceConnectionStatus:" + deviceConnectionStatus + ", X-WNS-Error-Description:" + errorDescription + "}");
			
			switch(httpResponseCode) {
				
				case HttpStatus.SC_OK:
	                // A 200 whose X-WNS-Status is anything other than "received" or "dropped",
	                // including a missing header, updates no counter.
	                if("received".equals(status)) {
						this.mediator.incrementMessageSentCount(message.applicationId(),message.tagId());
						this.addToReportsService(message);
					} else if("dropped".equals(status)) {
						this.mediator.incrementMessageErrorsCount(message.applicationId(),message.tagId(),httpReasonPhrase);
						logger.error("sendAndVerify","logger.errorSendingWNSPushDropped",message.uri(),httpResponseCode,httpReasonPhrase,deviceConnectionStatus);
					}
					break;
				
				case HttpStatus.SC_BAD_REQUEST:
				case HttpStatus.SC_FORBIDDEN:
				case HttpStatus.SC_GONE:
				case HttpStatus.SC_REQUEST_TOO_LONG:
				case HttpStatus.SC_NOT_ACCEPTABLE:
					this.mediator.incrementMessageErrorsCount(message.applicationId(),message.tagId(),httpReasonPhrase);
					logger.error("sendAndVerify","logger.errorSendingWNSPush",message.uri(),httpResponseCode,httpReasonPhrase);
					break;
					
				// A 404 means the channel no longer exists, so the mediator is told to expire the
				// subscription before the error is counted.
				case HttpStatus.SC_NOT_FOUND:
					this.mediator.expiredSubscription(message.uri());
					this.mediator.incrementMessageErrorsCount(message.applicationId(),message.tagId(),httpReasonPhrase);
					logger.debug("sendAndVerify", "Subscription " + message.uri() + " to Windows Push Notification Service (WNS) is removed because the subscription is invalid and is not present on the Push Notification Service (" + httpResponseCode + ").");
					break;
					
				// A 401 is not counted as a message error; the token is forced stale and fetched
				// again, and the caller is asked to retry after 1 second.
				case HttpStatus.SC_UNAUTHORIZED:
					logger.error("sendAndVerify","logger.errorSendingWNSPush",message.uri(),httpResponseCode,httpReasonPhrase);
					// Refresh the OAuth token and ask for a retry
					synchronized(this) {
						this.oAuthTokenEndTime = 0;
						this.getOAuthToken();
					}
					retryWaitSeconds = 1;
					break;
					
					
				case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				case HttpStatus.SC_SERVICE_UNAVAILABLE:
					this.mediator.incrementMessageErrorsCount(message.applicationId(),message.tagId(),httpReasonPhrase);
					logger.error("sendAndVerify","logger.errorSendingWNSPush",message.uri(),httpResponseCode,httpReasonPhrase);
					
					// Back-off for repeated server errors. A code that differs from the one last
					// stored on the message starts a new window: a 120 s timeout and a deadline
					// 3,720,000 ms (62 minutes) from now. Each repeat of the same code doubles the
					// timeout (120, 240, 480 s and so on) until the deadline passes, and then the
					// message is given up with -1.
					if(httpResponseCode == message.getResponseCode()) {
						if(System.currentTimeMillis() >= message.getMaxWaitMillis()) {
							break;
						}
						message.setTimeoutSec(message.getTimeoutSec()*2);
					} else {
						message.setResponseCode(httpResponseCode);
						message.setTimeoutSec(120);
						message.setMaxWaitMillis(System.currentTimeMillis()+3720000L);
					}
					
					// For example, a second 503 in a row gives a 240 s timeout, so timeoutEnd
					// becomes now plus 240,000 ms.
					message.setTimeoutEnd(System.currentTimeMillis() + (message.getTimeoutSec())*1000);
					retryWaitSeconds = 0;
					
					break;
					
				default:
					this.mediator.incrementMessageErrorsCount(message.applicationId(),message.tagId(),httpReasonPhrase);
					logger.error("sendAndVerify","logger.errorSendingWNSPushUnrecognizedResponseCode",message.uri(),httpResponseCode,httpReasonPhrase);
					break;
			}
        } catch (ClientProtocolException e) {
			logger.error(e,"sendAndVerify","logger.errorSendingWNSPushUnrecognizedError",message.uri(),e.getLocalizedMessage());
		} catch (IOException e) {
			logger.error(e,"sendAndVerify","logger.errorSendingWNSPushUnrecognizedError",message.uri(),e.getLocalizedMessage());
		} finally {
			// The response body is drained so that HttpClient can reuse the pooled connection.
			if(httpResponse != null) {
				final HttpEntity entity = httpResponse.getEntity();
				try {
					entity.consumeContent();
				} catch (IOException e) {
					logger.error(e,"sendAndVerify","logger.errorSendingWNSPushUnrecognizedError",message.uri(),e.getLocalizedMessage());
				}
			}
		}
		
		return retryWaitSeconds;
	}
	
	/**
	 * Synchronized on this instance, so two callers that both find the token stale fetch it one
	 * after the other, and the second one finds a fresh token. The end time is the current
	 * millisecond clock plus the expires_in value exactly as it is returned.
	 */
	private synchronized void getOAuthToken() {
		if(this.oAuthToken == null
		   || System.currentTimeMillis() > this.oAuthTokenEndTime) {
			final HttpPost request = new HttpPost(WNS_TOKEN_ENDPOINT);
			request.setHeader("Content-Type", "application/x-www-form-urlencoded");
			
			List <NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("grant_type", "client_credentials"));
			params.add(new BasicNameValuePair("scope", "notify.windows.com"));
			params.add(new BasicNameValuePair("client_id", this.packageSID));
			params.add(new BasicNameValuePair("client_secret", this.clientSecret));
			
			UrlEncodedFormEntity encodedFormEntity = null;
			HttpResponse httpResponse = null;
			
			try {
				encodedFormEntity = new UrlEncodedFormEntity(params, "UTF-8");
				request.setEntity(encodedFormEntity);

				httpResponse = this.httpClient.execute(request);
				
				final StatusLine statusLine = httpResponse.getStatusLine();
				final String httpReasonPhrase = statusLine.getReasonPhrase();
				final int httpResponseCode = statusLine.getStatusCode();
				
				// On a non-200 reply, or when the body does not parse to an object, the token and
				// its end time are left as they were.
				if (httpResponseCode == HttpStatus.SC_OK) {
					final InputStream inputStream = httpResponse.getEntity().getContent();
					JSONObject tokenObject = JSONObject.parse(inputStream); 
					if (tokenObject != null) {
						this.oAuthToken = (String) tokenObject.get("access_token");  
						this.oAuthTokenEndTime = System.currentTimeMillis() + ((Long) tokenObject.get("expires_in"));
					}
				} else {
					logger.error("getOAuthToken","logger.errorGetWNSOAuthToken",packageSID,httpResponseCode,httpReasonPhrase);
				}
				
			} catch (UnsupportedEncodingException e) {
				logger.error(e,"getOAuthToken","logger.errorGetWNSOAuthTokenUnrecognizedError",packageSID,e.getLocalizedMessage());
			} catch (ClientProtocolException e) {
				logger.error(e,"getOAuthToken","logger.errorGetWNSOAuthTokenUnrecognizedError",packageSID,e.getLocalizedMessage());
			} catch (IOException e) {
				logger.error(e,"getOAuthToken","logger.errorGetWNSOAuthTokenUnrecognizedError",packageSID,e.getLocalizedMessage());
			} finally {
				if(httpResponse != null) {
					final HttpEntity entity = httpResponse.getEntity();
					try {
						EntityUtils.consume(entity);
					} catch (IOException e) {
						logger.error(e,"getOAuthToken","logger.errorGetWNSOAuthTokenUnrecognizedError",packageSID,e.getLocalizedMessage());
					}
				}
			}
		}
	}
	
	/**
	 * Returns the first value when the header appears more than once, and "" when it is absent.
	 */
	private String getHeaderValue(HttpResponse httpResponse,String headerName) {
		Header[] headers = httpResponse.getHeaders(headerName);
		String headerValue = "";
		if (headers.length > 0) {
			headerValue = headers[0].getValue();
		}
		return headerValue;
	}

	/**
	 * Records one sent WNS notification with the message's tag and environment. Nothing is
	 * recorded when the push service has no listener.
	 */
	private void addToReportsService(WNSMessage message){
		PushServiceListener pushServiceListener = this.mediator.getPushService().getPushServiceListener();
		if(pushServiceListener != null){
			pushServiceListener.logNotificationActivity(null, null, message.tagId(), message.environmentId(), null, "WNS", 1);
		}
	}
	

	public WindowsRetryQueue getRetryQueue() {
		return retryQueue;
	}
}
