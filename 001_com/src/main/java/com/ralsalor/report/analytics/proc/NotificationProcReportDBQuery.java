package com.ralsalor.report.analytics.proc;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

import org.springframework.orm.jpa.JpaTemplate;

/**
 * Reads the processing reports of the notification table.
 */
public class NotificationProcReportDBQuery {

	private EntityManagerFactory factory;
	private EntityManager em;
	private JpaTemplate jpaTem = Utils.getJpaTemplate();

	public NotificationProcReportDBQuery(){
		factory = jpaTem.getEntityManagerFactory();
		em = factory.createEntityManager();
	}

	/**
	 * Returns the time of the latest processing run, or null when none has run yet.
	 */
	public Object getEntriesToProcess(){
		Query q = em.createQuery("select MAX(t.activityDate) from NotificationProcReport t");
		return q.getSingleResult();
	}

	public void closeEntManager(){
		em.close();
	}
}
