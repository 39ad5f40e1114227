/*
 * Sends one SMS notification as an HTTP GET to the configured gateway and records the outcome. The
 * query is built from the gateway's fixed parameters, then the recipient number and the text. A
 * 2xx reply bumps the mediator's sent count and, if a listener is set, logs the activity; any
 * other code is only logged. The set of registered environments is shared by the register and
 * unregister calls.
 */
package com.ibm.pushworks.server.notification.sms;

import com.ibm.pushworks.server.common.HttpUtil;
import com.ibm.pushworks.server.common.Utils;
import com.ibm.pushworks.server.core.PushServiceListener;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.notification.sms.jaxb.Gateway;
import com.ibm.pushworks.server.notification.sms.jaxb.Parameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SMSSender {
	private static final PushWorksLogger logger = new PushWorksLogger(SMSSender.class, BaseLogger.MessagesBundles.CORE);
	private final Gateway gateway;
	private SMSMediator mediator = null;
	/**
	 * Environment ids using this sender; a duplicate add has no effect because it is a set.
	 */
	private Set<String> registeredEnvironments = new HashSet<String>();
	
	public SMSSender(SMSMediator notificationMediator, Gateway gateway) { 
		mediator = notificationMediator;
		this.gateway = gateway;
	}

	/**
	 * Returns without any request when the alert or token is empty, or the hostname is blank;
	 * every failure is logged rather than thrown.
	 */
	public void sendNotification(HttpClient httpClient, SMSNotification notification) {
		final String SOURCEMETHOD = "sendNotification()";
		String text = notification.getAlert();
		String toNumber = notification.getToken();
		
		if(!Utils.isStringEmpty(text) && !Utils.isStringEmpty(toNumber)) {
			HttpResponse response = null;
			try {
				String hostname = gateway.getHostname();
				
				if(hostname == null || hostname.trim().length() == 0) {
					logger.error(SOURCEMETHOD, "logger.gatewayHostnameInvalid", hostname);
					return;
				}
				
				String path = gateway.getProgramName();
				
				// A program name such as "send" becomes "/send", so the request path is always
				// absolute.
				if(!path.startsWith("/")) {
					path = "/" + path;
				}
				
				// getPort falls back to 80 when no port is configured, so a gateway without a port
				// attribute is reached on the default HTTP port.
				HttpHost gatewayHost = new HttpHost(hostname, gateway.getPort().intValue(), "http");
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				List<Parameter> parameterList = gateway.getParameter();
				
				for (Parameter parameter : parameterList) {
					params.add(new BasicNameValuePair(parameter.getName(), parameter.getValue()));	
				}
				
				// The recipient and text come after the fixed parameters, under the names "to" and
				// "text" unless the gateway config overrides them.
				params.add(new BasicNameValuePair(gateway.getToParamName(), toNumber));
				params.add(new BasicNameValuePair(gateway.getTextParamName(), text));

				HttpGet get = HttpUtil.createGet(path, params);
				response = httpClient.execute(gatewayHost, get);
				int responseCode = response.getStatusLine().getStatusCode();
				
				if (responseCode >= 200 && responseCode < 300) {
					logger.info(SOURCEMETHOD, "logger.successCode", responseCode, gateway.getId(), toNumber, text);
					mediator.incrementMessageSentCount(notification.getApplicationId(), notification.getTagId());
					// Log the activity
					PushServiceListener listener = mediator.getPushService().getPushServiceListener();
					if (listener != null) {
						listener.logNotificationActivity(toNumber, gateway.getId(), notification.getTagId(), notification.getEnvironmentId(), null, "SMS", 1);
					}
				} else {
					logger.warn(SOURCEMETHOD, "logger.invalidResponseCode", responseCode, gateway.getId(), toNumber, text);
				}		
				
			} catch (Exception ex) {
				// Catches every exception, so one failed send does not reach the caller.
				logger.error(ex, SOURCEMETHOD, "logger.unhandledException", ex.getLocalizedMessage());
			
			} finally {
				// Consumes the response body even after an error, so the client can release or
				// reuse the connection.
				if (response != null) {
					HttpEntity entity = response.getEntity();
					
					try {
						EntityUtils.consume(entity);
						
					} catch (IOException ex) {
						logger.error(ex, SOURCEMETHOD, "logger.unhandledException", ex.getLocalizedMessage());
					}
				}
			}
		
		} else {
			logger.warn(SOURCEMETHOD, "logger.smsToTextEmpty", toNumber, text);
		}
	}
	
	public void registerEnvironment(String environmentId){
		registeredEnvironments.add(environmentId);
	}
	
	/**
	 * Returns true once no environments remain registered.
	 */
	public boolean unregisterEnvironment(String environmentId){
		registeredEnvironments.remove(environmentId);
		return registeredEnvironments.isEmpty();
	}
}
