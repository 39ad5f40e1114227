/*
 * Reads notification rows and maintains per-day notification totals. getEntriesToProcess first
 * asks NotificationProcReportDBQuery for a report value. If one exists, it is cast to a Timestamp
 * and only rows stamped after it are read; otherwise all rows are read. The page that is read is
 * folded into NotificationMap groups keyed by day, event source and mediator, each counting its
 * rows. getTotalNotifications and updateTotalNotifications read and rewrite the stored total for
 * one such key in NotificationEntity.
 */
package com.ralsalor.report.analytics.proc;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.report.analytics.model.NotificationMap;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

import org.springframework.orm.jpa.JpaTemplate;

public class NotificationDBQuery {

	private EntityManagerFactory factory;
	private EntityManager em;
	private JpaTemplate jpaTem = Utils.getJpaTemplate();
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(NotificationDBQuery.class, RalsalorLogger.MessagesBundles.CORE);
	
	public NotificationDBQuery(){
		factory = jpaTem.getEntityManagerFactory();
		em = factory.createEntityManager();
	}

	public ArrayList<NotificationMap> getEntriesToProcess(int offset, int limit){
		ArrayList<NotificationMap> notMapList = new ArrayList<NotificationMap>();
		
		// Get processing report
		NotificationProcReportDBQuery pQuery = new NotificationProcReportDBQuery();
		// The report query runs on its own instance, which is closed before this instance's query
		// runs.
		Object prObj = pQuery.getEntriesToProcess();
		pQuery.closeEntManager();
		
		Query q;
		if (prObj==null){
			// If report is null, then we will need to process ALL entries in notification DB
			String queryStr = "select t.notificationTimestamp,t.eventSource,t.mediator from NotificationReportsEntity t ";
			q = em.createQuery(queryStr);
		} else {
			// If report is not null, then we will need to process ONLY those entries which are
			// newer than the most recent entry in the report
			Timestamp latest = (Timestamp) prObj;
			String queryStr = "select t.notificationTimestamp,t.eventSource,t.mediator from NotificationReportsEntity t where t.notificationTimestamp > :latest";
			
			q = em.createQuery(queryStr);
			q.setParameter( "latest" , latest);
		}
		
		// offset and limit apply to the filtered rows. The cutoff is read again on every call, so
		// pages from separate calls share one filter only while the report value stays the same.
		q.setFirstResult(offset);
		q.setMaxResults(limit);
		
		List<Object[]> list = q.getResultList();
		for (Object[] obj:list) {
	        // Timestamps are cut to yyyy-MM-dd text, so all rows with the same day, event source
	        // and mediator fall into one group. For example, three rows on one day with source s
	        // and mediator m, plus one with mediator n, give two groups with counts 3 and 1.
	        String date = new SimpleDateFormat("yyyy-MM-dd").format((Date) obj[0]);
	        String eventSource = getStringValue(obj[1]);
	        String mediator = getStringValue(obj[2]);
	        
	        int index = isContained(notMapList, date, eventSource, mediator);
	        if (index!=-1) {
	        	notMapList.get(index).incrementCount();
	        }
	        else {
	        	// A new group is created with a count of 1 for the current row.
	        	notMapList.add(new NotificationMap(date, 1, eventSource, mediator));
	        }
		}
		return notMapList;
	}
	
	private static String getStringValue(Object obj){
		String string = null;
		if (obj != null) {
			// A non-null value must be a String or the cast throws ClassCastException. A null
			// value is returned as null.
			string = ((String) obj).toString();
		}
		return string;
	}
	
	// Escape single quotes for use inside a JPQL string literal
	private static String escapeLiteral(String value){
		// Doubling each single quote keeps the value inside its quoted JPQL literal. For example,
		// a'b becomes a''b.
		return value == null ? null : value.replace("'", "''");
	}
		
	public int getTotalEntryCount(){
		
		String queryStr = "select COUNT(t) from NotificationReportsEntity t";
		Query q = em.createQuery(queryStr);
		
		Object cObj = q.getSingleResult() ;
	    // COUNT always returns a number, so cObj is not null here.
	    int count = ( (Number) cObj).intValue();
	    return count;
	}
	
	public int getTotalNumEntries(){
		
		logger.info("getTotalNumEntries", Messages.logger.getTotalNumOfEntries);
		String queryStr = "select t from NotificationReportsEntity t";
		Query q = em.createQuery(queryStr);
		return q.getResultList().size();
	}
	
	public void closeEntManager(){	
		em.close();
	}
	
	private int isContained(ArrayList<NotificationMap> list, String date, String eventSource, String mediator) {
		if (logger.isDebugEnabled()) {
			logger.debug("isContained", "[CML] isContained was called");
			logger.debug("isContained", "list.size() = [" + list.size()+ "]");
			logger.debug("isContained", "date = [" + date+ "]");
			logger.debug("isContained", "eventSource = [" + eventSource+ "]");
			logger.debug("isContained", "mediator = [" + mediator+ "]");
		}
		
	    for (int i = 0; i < list.size(); i++) {
	    	if (logger.isDebugEnabled()) {
	    		logger.debug("isContained", "[CML] Entered isContained Loop");
	    		logger.debug("isContained", "list.get(i) = [" + list.get(i)+ "]");
	    		logger.debug("isContained", "list.get(i).getDate() = [" + list.get(i).getDate()+ "]");
	    		logger.debug("isContained", "list.get(i).getEventSource() = [" + list.get(i).getEventSource()+ "]");
	    		logger.debug("isContained", "list.get(i).getMediator() = [" + list.get(i).getMediator()+ "]");
	    	}
	    	
	        // Group dates are formatted text and never null. Objects.equals lets a null event
	        // source or mediator match a stored null.
	        if ((list.get(i).getDate().equals(date)) && Objects.equals(list.get(i).getEventSource(), eventSource) && Objects.equals(list.get(i).getMediator(), mediator)){
	            return i;
	        }
	    }
	    return -1;
	}
	
	// Get the total notifications stored for a date, event source and mediator
	public Integer getTotalNotifications(java.sql.Date sEventDate, String eventSource, String mediator){
		String queryStr = "select t.totalNotifications from NotificationEntity t WHERE t.notificationDate = :eventDate AND t.eventSource = :eventSource AND t.mediator = :mediator";
		Query q = em.createQuery(queryStr);
		
		q.setParameter( "eventDate" , sEventDate);
		q.setParameter( "eventSource" , eventSource);
		q.setParameter( "mediator" , mediator);
		
		// Returns the first total found, or null when no row matches this date, source and
		// mediator.
		List<Integer> list = q.getResultList();
		if (list.size() > 0) {
			for (Iterator<Integer> iterator = list.iterator(); iterator.hasNext();) {
				Integer listElement = iterator.next();
				return listElement;
			}
		}
		return null;
	}
	
	// Update Notification database entry with new total
	public void updateTotalNotifications(java.sql.Date sEventDate, String eventSource, String mediator, int count){
			// The count is written into the query text as a number, and both strings go through
			// escapeLiteral. Only the date is passed as the :eventDate value, handed to
			// Utils.updateWithQuery along with the query.
			String queryStr = "update NotificationEntity t SET t.totalNotifications ="+count+" WHERE t.notificationDate = :eventDate AND t.eventSource='"+escapeLiteral(eventSource)+"' AND t.mediator='"+escapeLiteral(mediator)+"'";
			Utils.updateWithQuery(queryStr, sEventDate);
	}
}
