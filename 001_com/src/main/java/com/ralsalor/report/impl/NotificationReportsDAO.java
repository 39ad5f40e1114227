/*
 * Builds a NotificationReportsEntity from the arguments and persists it in a transaction of its
 * own, through the JpaTemplate inherited from JpaDaoSupport. Any failure reaches the caller as a
 * ReportsRuntimeException.
 */
package com.ralsalor.report.impl;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.report.ReportsRuntimeException;

import java.sql.Timestamp;
import java.util.Calendar;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;

import org.springframework.orm.jpa.JpaCallback;
import org.springframework.orm.jpa.support.JpaDaoSupport;

/**
 * Writes notification activity rows, as GadgetReportsDAO writes application activity rows.
 */
public class NotificationReportsDAO extends JpaDaoSupport implements
		INotificationReportsDAO {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(
			NotificationReportsDAO.class, RalsalorLogger.MessagesBundles.CORE);

	@Override
	public void logNotificationActivity(Calendar calendar,
			String destNumber,
			String senderId, String eventSource, String applicationName,
			String subscriptionProperties, String mediator, int messageCount) {
		// Final, so the anonymous callback below can reach it.
		final NotificationReportsEntity entity = new NotificationReportsEntity();
		// The calendar must not be null; only its instant in milliseconds is kept, not its time
		// zone.
		entity.setNotificationTimestamp(new Timestamp(calendar.getTimeInMillis()));
		entity.setDestNumber(destNumber);
		entity.setSenderId(senderId);
		entity.setEventSource(eventSource);
		entity.setApplicationName(applicationName);
		entity.setSubscriptionProperties(subscriptionProperties);
		entity.setMediator(mediator);
		entity.setMessageCount(messageCount);
		try {
			getJpaTemplate().execute(new JpaCallback() {
				@Override
				public Object doInJpa(EntityManager em)
						throws PersistenceException {
					EntityTransaction tx = em.getTransaction();
					tx.begin();
					try {
						// A failed persist is rolled back, logged at debug level and rethrown.
						em.persist(entity);
					} catch (Throwable t) {
						logger.debug(t, "logNotificationActivity", t.getMessage());
						tx.rollback();
						throw new PersistenceException(t.getMessage(), t);
					} finally {
						// After a rollback the transaction is no longer active, so only a persist
						// that succeeded reaches the commit. A commit that fails throws out of
						// this finally block.
						if (tx.isActive()) {
							tx.commit();
						}
					}
					// Nothing reads the callback's result.
					return null;
				}
			});
		} catch (Throwable t) {
			// Catches any throwable, so a rethrown persist failure, a failed commit and any other
			// error all reach the caller as this one exception type.
			throw new ReportsRuntimeException(
					"Adding a notification activity report failed: " + t.getMessage(), t);
		}
	}
}
