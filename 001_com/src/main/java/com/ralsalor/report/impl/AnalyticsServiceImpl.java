/*
 * Runs the two analytics processing passes, one through a fact driver for activity data and one
 * through a notification driver. Each driver is created on the first call to its method and kept
 * in a field for later calls. That first call also hands this DAO's JPA template to the static
 * Utils holder before the driver's first step. After that, each call only runs step(). Exceptions
 * from a pass are logged and never reach the caller.
 */
package com.ralsalor.report.impl;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.report.analytics.driver.FactDBDriver;
import com.ralsalor.report.analytics.driver.NotificationDBDriver;
import com.ralsalor.report.analytics.proc.Utils;
import com.ralsalor.server.report.api.AnalyticsService;

import javax.persistence.EntityManager;

import org.springframework.orm.jpa.support.JpaDaoSupport;

public class AnalyticsServiceImpl extends JpaDaoSupport implements
		AnalyticsService {

	/**
	 * Null means the driver has not been created yet. Each field is filled once and then reused
	 * for every later pass.
	 */
	FactDBDriver factDBDriver = null;
	NotificationDBDriver notificationDBDriver = null;

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(
			AnalyticsServiceImpl.class, RalsalorLogger.MessagesBundles.CORE);

	@Override
	public void processActivityTable() {
		logger.debug("processActivityTable", "AnalyticsServiceImpl.processActivityTable");
		// Setup runs only on the first call. Utils receives the template here, before step() first
		// runs on the new driver.
		if (factDBDriver == null) {
			factDBDriver = new FactDBDriver();
			Utils.setJpaTemplate(getJpaTemplate());
			logger.debug("processActivityTable", "Template : " + getJpaTemplate());
			logger.debug("processActivityTable", "EMFactory : " + getJpaTemplate().getEntityManagerFactory());
			// This EntityManager is opened only to be logged and is closed at once. It is not
			// passed to the driver.
			EntityManager em = getJpaTemplate().getEntityManagerFactory()
					.createEntityManager();
			logger.debug("processActivityTable", "EM : " + em);
			em.close();
		}
		// A failing step is logged and swallowed, so the driver stays in place and the next call
		// runs step() on it again.
		try {
			logger.debug("processActivityTable", "AnalyticsServiceImpl.processActivityTable calling FactDBDriver");
			factDBDriver.step();
			logger.debug("processActivityTable", "AnalyticsServiceImpl.processActivityTable returning from FactDBDriver");
		} catch (Exception e) {
			logger.error(e, "processActivityTable", Messages.logger.analyticsNotProcessed);
			
		}

	}

	@Override
	public void processNotificationActivityTable() {
		logger.debug("processNotificationActivityTable", "AnalyticsServiceImpl.processNotificationActivityTable");

		// This is the same first-call setup as processActivityTable. Both methods write the same
		// template into Utils, so whichever runs first sets it.
		if (notificationDBDriver == null) {
			notificationDBDriver = new NotificationDBDriver();
			Utils.setJpaTemplate(getJpaTemplate());
			logger.debug("processNotificationActivityTable", "Template : " + getJpaTemplate());
			logger.debug("processNotificationActivityTable", "EMFactory : " + getJpaTemplate().getEntityManagerFactory());
			EntityManager em = getJpaTemplate().getEntityManagerFactory()
					.createEntityManager();
			logger.debug("processNotificationActivityTable", "EM : " + em);
			em.close();
		}
		try {
			logger.debug("processNotificationActivityTable", "AnalyticsServiceImpl.processNotificationActivityTable calling NotificationDBDriver");
			notificationDBDriver.step();
			logger.debug("processNotificationActivityTable", "AnalyticsServiceImpl.processNotificationActivityTable returning from NotificationDBDriver");
		} catch (Exception e) {
			logger.error(e, "processNotificationActivityTable", Messages.logger.notificationAnalyticsNotProcessed);
			
		}


	}
	
	/**
	 * Only writes a debug line. Nothing is loaded.
	 */
	public void loadProperties(){
		logger.debug("loadProperties", "AnalyticsServiceImpl.loadProperties");
	}

}
