package com.ralsalor.report.impl;

import static org.junit.Assert.assertEquals;

import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.report.analytics.proc.FactActivitiesDBQuery;
import com.ralsalor.test.TestProject;

import java.sql.Timestamp;
import java.util.Calendar;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.orm.jpa.JpaTemplate;

/**
 * Report processing, run by the started runtime's task, turns activity rows into daily facts and a
 * 30-day cube, and totals notifications per day, event source and mediator.
 */
public class ReportProcessingTest {

	private EntityManagerFactory emf;
	private ReportsProcessingTask task;

	@Before
	public void setUp() throws Exception {
		TestProject.enter();
		emf = ((JpaTemplate) RssBrokerUtils.getBeanFactory().getBean("jpaTemplate")).getEntityManagerFactory();
		task = (ReportsProcessingTask) RssBrokerUtils.getBeanFactory().getBean("reportsProcessingTask");
		// the test runs the steps itself
		task.unregisterTask();
	}

	@After
	public void tearDown() {
		TestProject.leave();
	}

	@Test
	public void activityRowsBecomeDailyFactsAndCube() {
		// as on a runtime whose reports were never processed: the rows of the last 90 days are new
		update("delete from ProcReport p");
		long yesterday = System.currentTimeMillis() - 24L * 3600 * 1000;
		activity("d1", yesterday);
		activity("d1", yesterday);
		activity("d2", yesterday);
		activity("", yesterday);
		task.step();
		assertEquals("[[d1, 2], [d2, 1]]", query("select f.deviceID, f.totalActivity from Fact f order by f.deviceID"));
		// one slice per application name, device and environment
		assertEquals("[4]", query("select count(c) from Cube c"));
		activity("d1", System.currentTimeMillis());
		task.step();
		assertEquals("[2, 1]", query("select p.numProcessed from ProcReport p order by p.activityDate"));
	}

	@Test
	public void notificationsAreTotalledPerDaySourceAndMediator() throws InterruptedException {
		NotificationReportsDAO dao = (NotificationReportsDAO) RssBrokerUtils.getBeanFactory().getBean(INotificationReportsDAO.BEAN_ID);
		dao.logNotificationActivity(Calendar.getInstance(), "1", "s", "src", "app", "{}", "GCM", 1);
		dao.logNotificationActivity(Calendar.getInstance(), "1", "s", "src", "app", "{}", "GCM", 1);
		dao.logNotificationActivity(Calendar.getInstance(), "1", "s", "src", "app", "{}", "APNS", 1);
		// notifications that no event source sent
		dao.logNotificationActivity(Calendar.getInstance(), "1", "s", null, "app", "{}", "SMS", 1);
		dao.logNotificationActivity(Calendar.getInstance(), "1", "s", null, "app", "{}", "SMS", 1);
		task.step();
		// the next step takes the rows newer than the newest one processed: a row of the same instant is not new
		Thread.sleep(20);
		dao.logNotificationActivity(Calendar.getInstance(), "1", "s", "src", "app", "{}", "GCM", 1);
		task.step();
		assertEquals("[[APNS, 1], [GCM, 3], [SMS, 2]]", query("select n.mediator, n.totalNotifications from NotificationEntity n order by n.mediator"));
	}

	@Test
	public void activitiesAreCountedPerSource() {
		String source = "src" + System.nanoTime();
		ReportsEntity e = new ReportsEntity();
		// older than any processing step reads
		e.setActivityTimestamp(new Timestamp(0));
		e.setSource(source);
		EntityManager em = emf.createEntityManager();
		em.getTransaction().begin();
		em.persist(e);
		em.getTransaction().commit();
		em.close();
		FactActivitiesDBQuery query = new FactActivitiesDBQuery();
		assertEquals(1, query.getActivityTotal(source));
		query.closeEntManager();
	}

	private void activity(String deviceId, long time) {
		ReportsEntity e = new ReportsEntity();
		e.setActivityTimestamp(new Timestamp(time));
		e.setDeviceId(deviceId);
		e.setGadgetName("app");
		e.setGadgetVersion("1.0");
		e.setEnvironment("android");
		e.setDeviceOs("5");
		e.setDeviceModel("m");
		EntityManager em = emf.createEntityManager();
		em.getTransaction().begin();
		em.persist(e);
		em.getTransaction().commit();
		em.close();
	}

	private void update(String jpql) {
		EntityManager em = emf.createEntityManager();
		em.getTransaction().begin();
		em.createQuery(jpql).executeUpdate();
		em.getTransaction().commit();
		em.close();
	}

	private String query(String jpql) {
		EntityManager em = emf.createEntityManager();
		try {
			StringBuilder buf = new StringBuilder("[");
			for (Object row : em.createQuery(jpql).getResultList()) {
				buf.append(buf.length() > 1 ? ", " : "").append(row instanceof Object[] ? java.util.Arrays.toString((Object[]) row) : row);
			}
			return buf.append("]").toString();
		} finally {
			em.close();
		}
	}
}
