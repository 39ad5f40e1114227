/*
 * Applications register and unregister with a sender under its own lock, and unregisterApplication
 * tells the owner when none are left. sendNotification uses a client passed in by the caller and
 * looks up the gateway settings by id for each message. It reports every outcome except empty
 * input to the mediator's counters.
 */
package com.ralsalor.integration.notification.sms;

import com.ibm.pushworks.server.notification.sms.jaxb.Parameter;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.util.HttpUtil;
import com.ralsalor.integration.notification.MediatorType;
import com.ralsalor.server.bundle.api.SMSConfiguration;
import com.ralsalor.server.notification.sms.jaxb.Gateway;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Sends the SMS notifications of the applications registered with one gateway, one HTTP GET to
 * the gateway per message: the gateway's fixed parameters, then the number and the text.
 * Failures are logged and counted, never thrown.
 */
public class SMSSender {
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(SMSSender.class, RalsalorLogger.MessagesBundles.CORE);

	private final SMSMediator mediator;
	private final String gatewayId;
	/**
	 * Guarded by this object's lock through the two synchronized methods; sendNotification does
	 * not read it, so it sends whether or not any application is registered.
	 */
	private final Set<String> registeredApplications = new HashSet<String>();

	public SMSSender(SMSMediator mediator, String gatewayId) {
		this.mediator = mediator;
		this.gatewayId = gatewayId;
	}

	public synchronized void registerApplication(String applicationId) {
		registeredApplications.add(applicationId);
	}

	/**
	 * Returns true when no application uses this sender any more.
	 */
	public synchronized boolean unregisterApplication(String applicationId) {
		// Removing an id that was never added changes nothing, and the result still reports
		// whether the set is empty.
		registeredApplications.remove(applicationId);
		return registeredApplications.isEmpty();
	}

	public void destroy() {
		// the HTTP client belongs to the mediator
	}

	public void sendNotification(HttpClient httpClient, SMSNotification notification) {
		String text = notification.getText();
		String toNumber = notification.getToken();
		// An empty number or text is only logged; neither counter moves, unlike the failures
		// below.
		if (StringUtils.isEmpty(text) || StringUtils.isEmpty(toNumber)) {
			logger.warnNoExternalization("sendNotification", "No SMS sent through gateway " + gatewayId + ": number '" + toNumber + "' or text '" + text + "' is empty.");
			return;
		}
		// The configuration is read at each message, so a changed gateway applies at once.
		SMSConfiguration smsConfig = SMSConfiguration.getInstance();
		// A missing configuration and an unknown gateway id both end in the not-configured error
		// below.
		Gateway gateway = smsConfig == null ? null : smsConfig.getGateway(gatewayId);
		if (gateway == null || StringUtils.isBlank(gateway.getHostname())) {
			logger.errorNoExternalization("sendNotification", "SMS gateway " + gatewayId + " is not configured with a host name.");
			mediator.incrementMessageErrorsCount(notification.getApplicationId(), MediatorType.SMS.name(), notification.getEventSourceId(), "gatewayNotConfigured");
			return;
		}
		// A missing program name becomes "/" and "send" becomes "/send", so the request path
		// always starts with a slash.
		String path = StringUtils.defaultString(gateway.getProgramName());
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The gateway's fixed parameters come first, in their configured order, and the number and
		// text follow under the parameter names the gateway configures.
		for (Parameter parameter : gateway.getParameter()) {
			params.add(new BasicNameValuePair(parameter.getName(), parameter.getValue()));
		}
		params.add(new BasicNameValuePair(gateway.getToParamName(), toNumber));
		params.add(new BasicNameValuePair(gateway.getTextParamName(), text));

		HttpResponse response = null;
		try {
			// The request goes over plain http to the configured host and port; the port is
			// unboxed here, so it must be set.
			response = httpClient.execute(new HttpHost(gateway.getHostname(), gateway.getPort().intValue(), "http"), HttpUtil.createGet(path, params, null));
			int status = response.getStatusLine().getStatusCode();
			// Any 2xx counts as sent; a 302 or 500 is counted as an error with the status code as
			// its reason.
			if (status >= 200 && status < 300) {
				logger.debug("sendNotification", "SMS to " + toNumber + " accepted by gateway " + gatewayId + " with status " + status);
				mediator.incrementMessageSentCount(notification.getApplicationId(), MediatorType.SMS.name(), notification.getEventSourceId());
			} else {
				logger.errorNoExternalization("sendNotification", "SMS gateway " + gatewayId + " answered " + response.getStatusLine() + " for number " + toNumber);
				mediator.incrementMessageErrorsCount(notification.getApplicationId(), MediatorType.SMS.name(), notification.getEventSourceId(), Integer.toString(status));
			}
		} catch (IOException e) {
			// An I/O failure is counted with the exception's simple class name, such as
			// SocketTimeoutException, as its reason.
			logger.errorNoExternalization(e, "sendNotification", "Sending an SMS through gateway " + gatewayId + " failed: " + e.getMessage());
			mediator.incrementMessageErrorsCount(notification.getApplicationId(), MediatorType.SMS.name(), notification.getEventSourceId(), e.getClass().getSimpleName());
		} finally {
			if (response != null) {
				// Consuming the body releases the connection for the client's next request, on
				// success and failure alike.
				EntityUtils.consumeQuietly(response.getEntity());
			}
		}
	}
}
