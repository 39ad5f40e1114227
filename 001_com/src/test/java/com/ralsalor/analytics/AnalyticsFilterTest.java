package com.ralsalor.analytics;

import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each request carries an analytics tracking id (its own, or one the filter makes), and its network
 * event reaches the analytics server with basic authentication.
 */
public class AnalyticsFilterTest {

	private AnalyticsTestApp app;

	@Before
	public void start() throws Exception {
		app = new AnalyticsTestApp();
	}

	@After
	public void stop() throws Exception {
		app.stop();
	}

	@Test
	public void requestsCarryTheirTrackingIdToTheAnalyticsServer() throws Exception {
		request("track-1");
		assertTrue(app.post("\"trackingID\":\"track-1\"").startsWith("Basic cmVwb3J0ZXI6c2VjcmV0 "));
		request(null);
		String generated = app.post("/analytics/probe");
		assertTrue(generated, generated.matches("(?s).*\"trackingID\":\"[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\".*"));
	}

	private void request(String trackingId) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(app.url("/probe")).openConnection();
		if (trackingId != null) {
			connection.setRequestProperty("x-wl-analytics-tracking-id", trackingId);
		}
		connection.getResponseCode();
	}
}
