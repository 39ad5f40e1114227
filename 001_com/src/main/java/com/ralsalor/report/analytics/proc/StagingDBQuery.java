/*
 * Reads ReportsEntity rows through one EntityManager opened in the constructor and folds them into
 * StagingMap entries, each counting the rows that share a day, device and gadget key. Both fetch
 * methods run the same loop: convert the nine selected columns, drop rows without a device id,
 * then either bump the count of the entry isContained finds or append a new entry with count 1.
 * The second fetch first takes a cutoff timestamp from ProcReportDBQuery and reads only newer
 * rows. All queries share the instance EntityManager, so closeEntManager must follow the last
 * query.
 */
package com.ralsalor.report.analytics.proc;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.report.analytics.model.StagingMap;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

import org.springframework.orm.jpa.JpaTemplate;

public class StagingDBQuery
{
	private EntityManagerFactory factory;
	/**
	 * Owned by this instance: created in the constructor, used by every query method and released
	 * only by closeEntManager, after which queries on it fail because the EntityManager is closed.
	 */
	private EntityManager em;
	/**
	 * Field initializers run before the constructor body, so Utils.getJpaTemplate must already
	 * return a template when an instance is built; a null result makes the constructor throw a
	 * NullPointerException.
	 */
	private JpaTemplate jpaTem = Utils.getJpaTemplate();

	/* LOGGER */
	private final static RalsalorServerLogger logger = new RalsalorServerLogger(StagingDBQuery.class, RalsalorLogger.MessagesBundles.CORE);

	public StagingDBQuery()
	{
		factory = jpaTem.getEntityManagerFactory();
		em = factory.createEntityManager();
	}

	/**
	 * Retrieve first "limit" number of entries from the staging database
	 * 
	 * @param offset
	 * @param limit
	 * @return StagingMap Object with unique entries
	 */
	public ArrayList<StagingMap> getEntriesToProcess(int offset, int limit)
	{
		ArrayList<StagingMap> stagingMapList = new ArrayList<StagingMap>();

		// Each row arrives as an Object[] with the nine columns in this order, which the indices
		// used in the loop below rely on.
		String queryStr = "select t.activityTimestamp,t.source,t.environment,t.gadgetName,t.gadgetVersion,t.userAgent,t.deviceId,t.deviceOs,t.deviceModel from ReportsEntity t";
		Query q = em.createQuery(queryStr);
		// Paging happens in the database: offset rows are skipped and at most limit rows come
		// back, so grouping covers only one page and a key spread over two pages yields two
		// separate entries.
		q.setFirstResult(offset);
		q.setMaxResults(limit);

		List<Object[]> list = q.getResultList();

		for (Object[] obj : list)
		{
			// [0] activityTimeStamp , [1] source , [2] environment , [3] gadgetName , [4] gadgetVersion , [5] userAgent , [6] deviceId , [7] deviceOs , [8] deviceModel
			String date = (new SimpleDateFormat("yyyy-MM-dd").format(((Date) obj[0])));
			String source = getStringValue(obj[1]);
			String environment = getStringValue(obj[2]);
			String name = getStringValue(obj[3]);
			String version = getStringValue(obj[4]);
			String userAgent = getStringValue(obj[5]);
			String deviceId = getStringValue(obj[6]);
			String deviceOs = getStringValue(obj[7]);
			String deviceModel = getStringValue(obj[8]);

			// check deviceID
			if (deviceId == null || deviceId.isEmpty())
			{
				// Rows without a device id are dropped here and add to no entry's count.
				logger.debug("ArrayList", "DeviceId is null, skipping entry");
			}
			else
			{
				// check given entry exclusively in the local arrayList
				int index = isContained(stagingMapList, date, deviceId, deviceOs, deviceModel, environment, name, version);
				// The date key is the timestamp formatted as yyyy-MM-dd, so time of day is
				// discarded: two rows at 09:00 and 22:00 on one day with equal device and gadget
				// fields give one entry with count 2, keeping the source and userAgent of the
				// first row.
				if (index != -1)
				{
					stagingMapList.get(index).incrementCount();
				}
				else
				{
					// put this entry in the local arrayList
					stagingMapList.add(new StagingMap(date, 1, source, environment, name, version, userAgent, deviceId, deviceOs, deviceModel));
				}
			}

		}

		return stagingMapList;

	}

	/**
	 * From reports-staging DB, retrieve entries with timestamp later than the procRep latest timestamp.
	 * 
	 * @param offset
	 * @param limit
	 * @return StagingMap Object with unique entries
	 */
	public ArrayList<StagingMap> getEntriesBasedOnLatestDatePRDb(int offset, int limit)
	{
		Date param;
		Timestamp sqlThirtyDaysAgo;
		ArrayList<StagingMap> stagingMapList = new ArrayList<StagingMap>();

		// The cutoff comes from a separate query object whose EntityManager is closed straight
		// away, before this instance's own query runs; a non-null result is cast to Timestamp
		// below.
		ProcReportDBQuery pQuery = new ProcReportDBQuery();
		Object prObj = pQuery.getEntriesToProcess();
		pQuery.closeEntManager();

		// If latest timestamp from procRep, is null, then fallback -> get entries from last 90 days
		if (prObj == null)
		{
			logger.debug("getEntriesBasedOnLatestDatePRDb", "No entries in procRep DB, get entries from last 90 days !");
			// Fallback cutoff is the current moment minus 90 days with time of day kept, so a run
			// at noon reads rows newer than noon ninety days back.
			Calendar cnow = Calendar.getInstance();
			cnow.add(Calendar.DATE, -90);
			param = cnow.getTime();
			sqlThirtyDaysAgo = new Timestamp(param.getTime());
		}
		else
		{
			logger.debug("getEntriesBasedOnLatestDatePRDb", prObj.toString());
			sqlThirtyDaysAgo = (Timestamp) prObj;
		}

		// The comparison is strict, so rows whose timestamp equals the cutoff exactly are not
		// read.
		String queryStr = "select t.activityTimestamp,t.source,t.environment,t.gadgetName,t.gadgetVersion,t.userAgent,t.deviceId,t.deviceOs,t.deviceModel from ReportsEntity t WHERE t.activityTimestamp > :daysAgo";
		Query q = em.createQuery(queryStr);
		q.setFirstResult(offset);
		q.setMaxResults(limit);

		q.setParameter("daysAgo", sqlThirtyDaysAgo);

		List<Object[]> list = q.getResultList();

		logger.debug("getEntriesBasedOnLatestDatePRDb", "Retrieving entries with date > " + sqlThirtyDaysAgo.toString());
		logger.debug("getEntriesBasedOnLatestDatePRDb", "Got back " + list.size() + " entries.");
		for (Object[] obj : list)
		{
			// [0] activityTimeStamp , [1] source , [2] environment , [3] gadgetName , [4] gadgetVersion , [5] userAgent , [6] deviceId , [7] deviceOs , [8] deviceModel
			String date = (new SimpleDateFormat("yyyy-MM-dd").format(((Date) obj[0])));
			String source = getStringValue(obj[1]);
			String environment = getStringValue(obj[2]);
			String name = getStringValue(obj[3]);
			String version = getStringValue(obj[4]);
			String userAgent = getStringValue(obj[5]);
			String deviceId = getStringValue(obj[6]);
			String deviceOs = getStringValue(obj[7]);
			String deviceModel = getStringValue(obj[8]);

			// check deviceID
			if (deviceId == null || deviceId.isEmpty())
			{
				logger.debug("getEntriesBasedOnLatestDatePRDb", "DeviceId is null, skipping entry");
			}
			else
			{
				// check given entry exclusively in the local arrayList
				int index = isContained(stagingMapList, date, deviceId, deviceOs, deviceModel, environment, name, version);
				if (index != -1)
				{
					logger.debug("getEntriesBasedOnLatestDatePRDb", "Found in list, current count = " + stagingMapList.get(index).getCount());
					stagingMapList.get(index).incrementCount();
					logger.debug("getEntriesBasedOnLatestDatePRDb", "Current count incremented to : " + stagingMapList.get(index).getCount());
				}
				else
				{
					// put this entry in the local arrayList
					stagingMapList.add(new StagingMap(date, 1, source, environment, name, version, userAgent, deviceId, deviceOs, deviceModel));
				}
			}

		}

		logger.debug("getEntriesBasedOnLatestDatePRDb", "PROC_REP LATEST TIMESTAMP : " + sqlThirtyDaysAgo.toString());

		return stagingMapList;
	}

	/**
	 * Returns null for a null column and the value itself otherwise; the cast means a non-String
	 * column value raises a ClassCastException.
	 */
	private static String getStringValue(Object obj)
	{
		String string = null;

		if (obj != null)
		{
			string = ((String) obj).toString();
		}

		return string;
	}

	public int getTotalEntryCount()
	{
		// Counts rows in the database without loading them; the Number is narrowed to int, so a
		// count above Integer.MAX_VALUE would not come out intact.
		String queryStr = "select COUNT(t) from ReportsEntity t";
		Query q = em.createQuery(queryStr);

		Object cObj = q.getSingleResult();
		return ((Number) cObj).intValue();

	}

	/**
	 * Count all entries of the staging database by retrieving them
	 */
	public int getTotalNumEntries()
	{

		logger.info("getTotalNumEntries", Messages.logger.getTotalNumOfEntries);

		// Loads every ReportsEntity into memory just to take the list size, the same figure
		// getTotalEntryCount gets with a COUNT query.
		String queryStr = "select t from ReportsEntity t";
		Query q = em.createQuery(queryStr);
		List<?> list = q.getResultList();

		return list.size();
	}

	public void closeEntManager()
	{
		em.close();
	}

	/**
	 * Check if <date-devId-devOs-devModel-env-name-version>"entry" exists in the given arrayList (Note the arrayList will normally be a list existing on the staging DB)
	 * 
	 * @param list
	 * @param date
	 * @param devId
	 * @param devOs
	 * @param devModel
	 * @param env
	 * @param name
	 * @param version
	 * @return index of the matching element, or -1 if not contained
	 */
	private int isContained(ArrayList<StagingMap> list, String date, String devId, String devOs, String devModel, String env, String name,
			String version)
	{

		// The guard keeps the string building for these debug lines out of the normal path, since
		// this runs once per accepted row.
		if (logger.isDebugEnabled())
		{
			logger.debug("isContained", "[CML] isContained was called");
			logger.debug("isContained", "list.size() = [" + list.size() + "]");
			logger.debug("isContained", "date = [" + date + "]");
			logger.debug("isContained", "devId = [" + devId + "]");
			logger.debug("isContained", "devOs = [" + devOs + "]");
			logger.debug("isContained", "devModel = [" + devModel + "]");
			logger.debug("isContained", "env = [" + env + "]");
			logger.debug("isContained", "name= [" + name + "]");
			logger.debug("isContained", "version = [" + version + "]");
		}

		// Linear scan, so grouping a page of n rows costs up to n squared comparisons; because
		// entries are appended only when no match exists, at most one entry matches.
		for (int i = 0; i < list.size(); i++)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("isContained", "[CML] Entered isContained Loop");
				logger.debug("isContained", "list.get(i) = [" + list.get(i) + "]");
				logger.debug("isContained", "list.get(i).getDate() = [" + list.get(i).getDate() + "]");
				logger.debug("isContained", "list.get(i).getName() = [" + list.get(i).getName() + "]");
				logger.debug("isContained", "list.get(i).getVersion() = [" + list.get(i).getVersion() + "]");
				logger.debug("isContained", "list.get(i).getDeviceId() = [" + list.get(i).getDeviceId() + "]");
				logger.debug("isContained", "list.get(i).getDeviceOs() = [" + list.get(i).getDeviceOs() + "]");
				logger.debug("isContained", "list.get(i).getDeviceModel() = [" + list.get(i).getDeviceModel() + "]");
				logger.debug("isContained", "list.get(i).getEnvironment() = [" + list.get(i).getEnvironment() + "]");
			}

			// Date and device id are compared with equals on the stored value, while name,
			// version, OS, model and environment use Objects.equals, so two nulls match for those
			// five fields; source and userAgent are not part of the key.
			if (list.get(i).getDate().equals(date) && Objects.equals(list.get(i).getName(), name) && Objects.equals(list.get(i).getVersion(), version)
					&& list.get(i).getDeviceId().equals(devId) && Objects.equals(list.get(i).getDeviceOs(), devOs) && Objects.equals(list.get(i).getDeviceModel(), devModel)
					&& Objects.equals(list.get(i).getEnvironment(), env))
			{
				return i;
			}
		}

		return -1;
	}
}
