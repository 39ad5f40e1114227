/*
 * One web application with an analytics server is started for the whole class, with raw report
 * export on and a one-second forwarding interval. Each test sets that application's ProjectLocal
 * on its thread and causes activity through the report service, the forwarding client or a logger.
 * It then waits on the analytics server for a POST holding a marker text, and report rows are
 * counted through a fresh EntityManager.
 */
package com.ralsalor.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.server.report.api.GadgetReportsService;

import java.util.logging.Logger;

import javax.persistence.EntityManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.orm.jpa.JpaTemplate;

/**
 * Application and notification activity go to the analytics server and, with reports.exportRawData,
 * to the report tables; queued data is forwarded in bulk by the forwarding task; the runtime's log records
 * are forwarded.
 */
public class AnalyticsReportingTest {

	/**
	 * Static and shared by all tests, so the web application and its fresh database start only
	 * once; POSTs that do not match what one test waits for are taken off the queue and skipped.
	 */
	private static AnalyticsTestApp app;

	@BeforeClass
	public static void start() throws Exception {
		// With a one-second forwarding interval, queued data leaves well within the 20 seconds
		// that post waits.
		app = new AnalyticsTestApp("reports.exportRawData", "true", "wl.analytics.forwardIntervalInSeconds", "1");
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
	}

	@Before
	public void enter() {
		// The bean lookups and service calls below run on the test thread, so it gets the
		// application's ProjectLocal as a request thread would.
		app.enter();
	}

	@Test
	public void activityGoesToTheAnalyticsServerAndTheReportTables() throws Exception {
		GadgetReportsService reports = (GadgetReportsService) RssBrokerUtils.getBeanFactory().getBean("gadgetReportsService");
		reports.logGadgetActivity("shop", "1.0", "android", GadgetReportsService.ACTIVITY_INIT, "source", null, null, 5L,
				"track-7", "agent", "s1", "10.0.0.1", "dev-1", "5.1", "nexus", "/shop", null, null, null);
		assertTrue(app.post("\"trackingID\":\"track-7\"").contains("\"mfpAppName\":\"shop\""));
		reports.logNotificationActivity("+15550100", "sender", "alerts", "shop-android-1.0", "{}", "GCM", 2);
		assertTrue(app.post("ServerPushNotifications").contains("\"messageCount\":2"));
		// Both counts go into one string so that a failure shows the two together; "1 1" means the
		// two calls above each wrote one row.
		assertEquals("1 1", count("ReportsEntity") + " " + count("NotificationReportsEntity"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void queuedDataIsForwardedInBulkWithBasicAuthentication() throws Exception {
		JSONObject log = new JSONObject();
		log.put("log", "forwarded line");
		AnalyticsHttpServiceImpl.getInstance().sendAnalyticsData(log);
		String post = app.post("forwarded line");
		// The POST starts with the Authorization header and a space, then a bulk body whose first
		// line is a create action of type server_logs, followed by the queued log object.
		assertTrue(post, post.startsWith("Basic cmVwb3J0ZXI6c2VjcmV0 {\"create\":{\"_type\":\"server_logs\"}}\n"));
	}

	@Test
	public void theRuntimesLogRecordsAreForwarded() throws Exception {
		Logger.getLogger("com.ralsalor.analytics.test").info("a record for analytics");
		assertTrue(app.post("a record for analytics").contains("\"eventType\":\"ServerLogs\""));
	}

	private static long count(String entity) {
		EntityManager em = ((JpaTemplate) RssBrokerUtils.getBeanFactory().getBean("jpaTemplate")).getEntityManagerFactory().createEntityManager();
		try {
			// The JPQL count comes back as a Long; the EntityManager is closed in finally even
			// when the query fails.
			return (Long) em.createQuery("select count(e) from " + entity + " e").getSingleResult();
		} finally {
			em.close();
		}
	}
}
