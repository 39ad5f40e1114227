/*
 * Stores and reads LicenseTerms entries through named JPA queries on the inherited JpaTemplate,
 * and is looked up as a Spring bean through getInstance. store and the deletion of older entries
 * run inside RssBrokerUtils.doInTransaction with REQUIRED propagation; the reads run directly.
 */
package com.ralsalor.gadgets.bean;

import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;
import com.ralsalor.gadgets.bean.dao.ILicenseTermsDAO;
import com.ralsalor.server.database.api.JpaDaoHelper;

import java.security.PrivilegedAction;
import java.sql.Timestamp;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.springframework.orm.jpa.JpaCallback;
import org.springframework.orm.jpa.support.JpaDaoSupport;

public class LicenseTermsDAO extends JpaDaoSupport implements ILicenseTermsDAO {
	public static final String BEAN_ID = "licenseTermsDAO";

	public static LicenseTermsDAO getInstance() {
		return (LicenseTermsDAO) RssBrokerUtils.getBeanFactory().getBean(BEAN_ID);
	}

	public void store(final LicenseTerms licenseTerms) {
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Void>() {
			
			public Void run() {
				getJpaTemplate().persist(licenseTerms);
				return null;
			}
		});
	}
	
	/**
	 * Returns only the first row of LicenseTerms.getLatestReportEntry, or null when it yields
	 * none; which row is first depends on the query's ordering.
	 */
	public LicenseTerms getLatestReportEntry(){
		List<LicenseTerms> devs = JpaDaoHelper.executeQuery(getJpaTemplate(), "LicenseTerms.getLatestReportEntry");
		if (devs.isEmpty()) {
			return null;
		}
		return devs.get(0);
	}
	
	/**
	 * Takes element 0 of the result list, so an empty result throws IndexOutOfBoundsException
	 * rather than returning null.
	 */
	public LicenseTerms getHighestActiveDevicesEntry(){
		return (LicenseTerms) getJpaTemplate().execute(new JpaCallback() {
			@Override 
			public Object doInJpa(EntityManager em) throws PersistenceException {
				Query query = em.createNamedQuery("LicenseTerms.getHighestActiveDevicesEntry");
				return query.getResultList().get(0);
			}
		});
	}
	
	public List<LicenseTerms> getAllLicenseTermsEntries(){
		return JpaDaoHelper.executeQuery(getJpaTemplate(), "LicenseTerms.getAllEntries");		
	}
	
	/**
	 * Removes the matching entries in one bulk statement, without loading them as entities.
	 */
	public void deleteOlderLicenseTermsEntries(final Timestamp timestamp) {
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Void>() {
			
			public Void run() {
				JpaDaoHelper.bulkUpdate(getJpaTemplate(), "LicenseTerms.deleteOlderLicenseTerms", timestamp);
				return null;
			}
		});
	}
	
		
}
