/*
 * Stand-in for the analytics SDK (client of an analytics server): an instance reports events into the data
 * store it was made with (the REST data store sends them to the analytics server). The tracking id of a
 * request is its header x-wl-analytics-tracking-id.
 */
package com.ibm.mobile.analytics.sdk;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;
import com.ibm.mobile.analytics.sdk.internal.AnalyticsDataStore;
import com.ibm.mobile.analytics.sdk.internal.EventReportContext;
import com.ibm.mobile.analytics.sdk.model.EventReport;
import com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions;

import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AnalyticsSDK {

	private static final Logger logger = Logger.getLogger(AnalyticsSDK.class.getName());
	private static final String TRACKING_ID_HEADER = "x-wl-analytics-tracking-id";

	private final AnalyticsDataStore dataStore;

	private AnalyticsSDK(AnalyticsDataStore dataStore) {
		this.dataStore = dataStore;
	}

	public static AnalyticsSDK createInstance(AnalyticsDataStore dataStore) {
		return new AnalyticsSDK(dataStore);
	}

	public static UUID generateUUID() {
		return UUID.randomUUID();
	}

	/** The request's tracking id, or null (also for no request). */
	public static String extractGlobalTrackingId(HttpServletRequest request) {
		return request == null ? null : request.getHeader(TRACKING_ID_HEADER);
	}

	/** Hands the event to the data store; a store that fails is logged. */
	public void reportEvent(EventReport event) throws InvalidEventException {
		if (event == null) {
			throw new InvalidEventException("No event to report");
		}
		try {
			dataStore.storeEvent(new EventReportContext(event));
		} catch (Exception e) {
			logger.log(Level.WARNING, "The analytics event " + event.getClass().getSimpleName() + " could not be stored", e);
		}
	}

	public AnalyticNetworkContext recordInboundNetworkRequest(HttpServletRequest request) {
		StringBuffer url = request.getRequestURL();
		return new AnalyticNetworkContext(url == null ? null : url.toString(), extractGlobalTrackingId(request),
				request.getHeader("User-Agent"), request.getRemoteAddr());
	}

	/** Reports the request that the context noted as a network transaction, stamped with its start. */
	public void recordAndReportOutboundNetworkResponseEvent(AnalyticNetworkContext context) {
		ServerNetworkTransactions event = new ServerNetworkTransactions();
		try {
			event.setTimestamp(context.start);
			event.setInboundRequestURL(context.requestURL);
			event.setTrackingID(context.trackingId);
			event.setUserAgent(context.userAgent);
			event.setDeviceIpAddress(context.remoteAddress);
			reportEvent(event);
		} catch (AnalyticArgumentException e) {
			logger.log(Level.FINE, "The network event could not be built", e);
		} catch (InvalidEventException e) {
			logger.log(Level.FINE, "The network event could not be reported", e);
		}
	}

	/** Fills the user, device and application of the event from a security context ("imf.user", "imf.device", "imf.application"). */
	public void fillEventFromAuthToken(ServerNetworkTransactions event, JSONObject authToken) throws AnalyticArgumentException {
		Map<?, ?> user = (Map<?, ?>) authToken.get("imf.user");
		if (user != null) {
			event.setUserID((String) user.get("id"));
		}
		Map<?, ?> device = (Map<?, ?>) authToken.get("imf.device");
		if (device != null) {
			event.setDeviceID((String) device.get("id"));
			event.setDeviceModel((String) device.get("model"));
			event.setDeviceOS((String) device.get("platform"));
			event.setDeviceOSversion((String) device.get("osVersion"));
		}
		Map<?, ?> application = (Map<?, ?>) authToken.get("imf.application");
		if (application != null) {
			event.setMfpAppName((String) application.get("id"));
			event.setMfpAppVersion((String) application.get("version"));
		}
	}
}
