/*
 * Stand-in for the analytics SDK (client of an analytics server): the data store that sends the events, as a
 * JSON array, in a POST with basic authentication to the analytics server's URL. Sending runs on a thread of
 * its own, so that a slow or absent server doesn't hold up the caller; a failure is logged and the events are
 * dropped.
 */
package com.ibm.mobile.analytics.sdk.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.mobile.analytics.sdk.AnalyticsSDK;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class AnalyticsRESTDataStore implements AnalyticsDataStore {

	private static final Logger logger = Logger.getLogger(AnalyticsRESTDataStore.class.getName());
	private static AnalyticsRESTDataStore instance;

	private final String url;
	private final String authorization;
	private final CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(
			RequestConfig.custom().setConnectTimeout(5000).setSocketTimeout(10000).build()).build();
	private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "analytics-rest-data-store");
			thread.setDaemon(true);
			return thread;
		}
	});
	private AnalyticsSDK sdk;

	private AnalyticsRESTDataStore(URL url, String username, String password) {
		this.url = url.toString();
		this.authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/** The store for this server and account; it replaces the one made before. */
	public static synchronized AnalyticsRESTDataStore getInstance(URL url, String username, String password) {
		if (instance != null) {
			instance.sender.shutdown();
		}
		instance = new AnalyticsRESTDataStore(url, username, password);
		return instance;
	}

	/** The store made last, or null. */
	public static synchronized AnalyticsRESTDataStore getInstance() {
		return instance;
	}

	/** Binds the SDK instance whose events this store sends. */
	public void attach(AnalyticsSDK sdk) {
		this.sdk = sdk;
	}

	@Override
	public void storeEvent(EventReportContext eventReportContext) throws Exception {
		storeEvents(Collections.singletonList(eventReportContext));
	}

	@Override
	public void storeEvents(List<EventReportContext> eventReportContexts) throws Exception {
		JSONArray events = new JSONArray();
		for (EventReportContext context : eventReportContexts) {
			events.add(context.toJSON());
		}
		final String body = events.serialize();
		sender.execute(new Runnable() {
			public void run() {
				send(body);
			}
		});
	}

	private void send(String body) {
		HttpPost post = new HttpPost(url);
		post.setHeader("Authorization", authorization);
		post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
		try {
			HttpResponse response = httpClient.execute(post);
			int status = response.getStatusLine().getStatusCode();
			EntityUtils.consumeQuietly(response.getEntity());
			if (status >= 300) {
				logger.warning("The analytics server " + url + " refused the events: HTTP " + status);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "The events could not be sent to the analytics server " + url, e);
		}
	}
}
