/*
 * Static helpers for report processing: access to the JpaTemplate held in ProjectLocal, index
 * lookups over CubeSlice and StagingMap lists, date conversions, a list union and three write
 * helpers. Each write helper runs inside a JpaTemplate callback in its own EntityTransaction,
 * commits only when that transaction is still active, and turns any failure into a
 * ReportsRuntimeException. They all fetch the template through getJpaTemplate, so one must have
 * been stored first.
 */
package com.ralsalor.report.analytics.proc;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.report.ReportsRuntimeException;
import com.ralsalor.report.analytics.model.Cube;
import com.ralsalor.report.analytics.model.CubeSlice;
import com.ralsalor.report.analytics.model.Fact;
import com.ralsalor.report.analytics.model.NotificationEntity;
import com.ralsalor.report.analytics.model.NotificationProcReport;
import com.ralsalor.report.analytics.model.ProcReport;
import com.ralsalor.report.analytics.model.StagingMap;
import com.ralsalor.server.util.ProjectLocal;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.springframework.orm.jpa.JpaCallback;
import org.springframework.orm.jpa.JpaTemplate;

public class Utils
{
	/* LOGGER */
	private final static RalsalorServerLogger logger = new RalsalorServerLogger(Utils.class, RalsalorLogger.MessagesBundles.CORE);

	private Utils()
	{
	};

	public static void setJpaTemplate(JpaTemplate jpaT)
	{
		// The template is stored only when a ProjectLocal is present and holds none yet, so the
		// first call wins and later calls leave it unchanged.
		if (ProjectLocal.isSet())
		{
			ProjectLocal projectLocal = ProjectLocal.get();

			if (projectLocal.getJpaTemplate() == null)
			{
				projectLocal.setJpaTemplate(jpaT);
				logger.debug("setJpaTemplate", "JPA TEMPLATE OBJECT IS SET");
			}
		}
		else
		{
			logger.debug("setJpaTemplate", "ProjectLocal doesn't exist");
		}
	}

	public static JpaTemplate getJpaTemplate()
	{
		// May return null, which is only logged; callers that use the result directly then fail
		// with a NullPointerException.
		JpaTemplate res = ProjectLocal.getJpaTemplateS();
		if (res == null)
		{
			logger.debug("getJpaTemplate", "Failed to retrieve JpaTemplate from ProjectLocal");
		}
		return res;
	}

	/**
	 * Check if an element exists in given list OR not
	 * 
	 * @param list
	 * @param element
	 * @param method
	 * @return index of the matching element, or -1 if not contained
	 */
	public static int isContained(ArrayList<CubeSlice> list, String element, String method)
	{
		// The method string picks the compared field: name, device or environment. Any other value
		// returns -1 without scanning, and a null method throws a NullPointerException.
		if (method.equals("name"))
		{
			for (int i = 0; i < list.size(); i++)
			{
				if (list.get(i).getName().equals(element))
					return i;
			}
		}
		else if (method.equals("device"))
		{
			for (int i = 0; i < list.size(); i++)
			{
				if (list.get(i).getDevice().equals(element))
					return i;
			}
		}
		else if (method.equals("environment"))
		{
			for (int i = 0; i < list.size(); i++)
			{
				if (list.get(i).getEnvironment().equals(element))
					return i;
			}
		}

		return -1;

	}

	/**
	 * Returns the index of the first StagingMap whose date string equals element, or -1; when
	 * several entries share a date only the first is found.
	 */
	public static int dateIsContained(ArrayList<StagingMap> list, String element)
	{
		for (int i = 0; i < list.size(); i++)
		{
			if (list.get(i).getDate().equals(element))
				return i;
		}

		return -1;

	}

	public static Date getSQLDateFomatted(String sdate)
	{
		DateFormat DOB = new SimpleDateFormat("yyyy-MM-dd");
		Date convertedDate = null;

		try
		{
			// parse reads from the start of the string and ignores trailing text, and the default
			// lenient mode rolls out-of-range fields over, so month 13 becomes January of the next
			// year.
			convertedDate = new Date(DOB.parse(sdate).getTime());
		}
		catch (Exception e)
		{
			// A parse failure prints the stack trace and yields null instead of throwing.
			e.printStackTrace();
			return null;
		}

		return convertedDate;
	}

	/**
	 * Returns the current moment shifted back by days with time of day kept; the zero branch gives
	 * the same result the Calendar path would, and a negative value moves forward, so -2 gives two
	 * days ahead.
	 */
	public static java.sql.Date getSqlDate(int days)
	{
		if (days == 0)
		{
			java.sql.Date dateToReturn = new java.sql.Date(new java.util.Date().getTime());
			return dateToReturn;
		}
		else
		{
			java.util.Date param;
			Calendar cnow = Calendar.getInstance();
			cnow.add(Calendar.DATE, -days);
			param = cnow.getTime();
			java.sql.Date dateToReturn = new java.sql.Date(param.getTime());
			return dateToReturn;
		}
	}

	/**
	 * Duplicates within or across the lists collapse by T's equals and hashCode, and the result
	 * follows HashSet order, not input order; a null list throws a NullPointerException.
	 */
	public static <T> List<T> union(List<T> list1, List<T> list2)
	{
		Set<T> set = new HashSet<T>();

		set.addAll(list1);
		set.addAll(list2);

		return new ArrayList<T>(set);
	}

	/**
	 * Persist the given entity in the processed DB.
	 * ENTITY_TYPE canBe : [CUBE(1) | FACT(2) | REPORT(3) | NOTIFICATION_ENTITY(4) |
	 * NOTIFICATION_PROC_REPORT(5)]
	 * 
	 * @param entity
	 * @param type
	 */
	public static void persistEntity(final Object entity, final int type)
	{
		try
		{
			// A null template from getJpaTemplate makes this call throw a NullPointerException,
			// which the outer catch wraps like any other failure.
			getJpaTemplate().execute(new JpaCallback()
				{
					@Override
					public Object doInJpa(EntityManager em) throws PersistenceException
					{
						EntityTransaction tx = em.getTransaction();

						tx.begin();
						try
						{
							// The type code selects the cast, so an entity that does not fit its
							// code throws a ClassCastException and is rolled back; an unknown code
							// persists nothing and the empty transaction is committed.
							switch(type){
								case 1: em.persist((Cube) entity);
									break;
								case 2: em.persist((Fact) entity);
									break;
								case 3: em.persist((ProcReport) entity);
									break;
								case 4: em.persist((NotificationEntity) entity);
									break;
								case 5: em.persist((NotificationProcReport) entity);
									break;
							}
						}
						catch (Throwable e)
						{
							// The failure is logged at debug level, rolled back and rethrown to
							// the caller.
							logger.debug(e, "persistEntity", "Error persistEntity() with type:"+e);
							tx.rollback();
							// This exception leaves the callback and is caught again by the outer
							// catch, so callers get a ReportsRuntimeException whose cause is the
							// one thrown here.
							throw new ReportsRuntimeException("persistEntity failed: " + e.getMessage(), e);
						}
						finally
						{
							// skip the commit when the transaction was rolled back
							if (tx.isActive())
							{
								tx.commit();
							}
						}
						return null;
					}
				});
		}
		catch (Throwable e)
		{
			throw new ReportsRuntimeException("Processing staging event failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Execute the given JPQL query in its own transaction.
	 * 
	 * @param jpqlQueryString
	 */
	public static void deleteWithQuery(final String jpqlQueryString)
	{
		// Runs whatever bulk JPQL statement it is given, update as well as delete, and logs the
		// affected row count; no parameter is bound, so the string must declare none.
		try
		{
			getJpaTemplate().execute(new JpaCallback()
				{
					@Override
					public Object doInJpa(EntityManager em) throws PersistenceException
					{
						EntityTransaction tx = em.getTransaction();

						tx.begin();
						try
						{
							Query query = em.createQuery(jpqlQueryString);
							int deleteRecords = query.executeUpdate();

							logger.debug("deleteWithQuery", "Removed " + deleteRecords + " records");
						}
						catch (Throwable e)
						{
							logger.debug(e, "deleteWithQuery", e.getMessage());
							tx.rollback();
							throw new ReportsRuntimeException("deleteWithQuery failed: " + e.getMessage(), e);
						}
						finally
						{
							// skip the commit when the transaction was rolled back
							if (tx.isActive())
							{
								tx.commit();
							}
						}
						return null;
					}
				});
		}
		catch (Throwable e)
		{
			throw new ReportsRuntimeException("Processing staging event failed: " + e.getMessage(), e);
		}
	}

	/**
	 * The statement must declare a named parameter eventDate, which is bound to sEventDate;
	 * without it setParameter throws and the transaction is rolled back.
	 */
	public static void updateWithQuery(final String jpqlQueryString, final Date sEventDate)
	{
		try
		{
			getJpaTemplate().execute(new JpaCallback()
				{
					@Override
					public Object doInJpa(EntityManager em) throws PersistenceException
					{
						EntityTransaction tx = em.getTransaction();

						tx.begin();
						try
						{
							Query query = em.createQuery(jpqlQueryString);
							query.setParameter("eventDate", sEventDate);

							int updatedRecords = query.executeUpdate();

							logger.debug("updateWithQuery", "Updated " + updatedRecords + " records");
						}
						catch (Throwable e)
						{
							// Failures here are logged, rolled back and rethrown to the caller.
							logger.debug(e, "updateWithQuery", e.getMessage());
							tx.rollback();
							throw new ReportsRuntimeException("updateWithQuery failed: " + e.getMessage(), e);
						}
						finally
						{
							// skip the commit when the transaction was rolled back
							if (tx.isActive())
							{
								tx.commit();
							}
						}
						return null;
					}
				});
		}
		catch (Throwable e)
		{
			throw new ReportsRuntimeException("Processing staging event failed: " + e.getMessage(), e);
		}
	}
}
