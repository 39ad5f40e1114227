/*
 * Builds in-memory aggregates and counts from Fact rows for the report processing code.
 * getCubeEntriesToProc loads the Facts inside a date window and counts them three ways: by app
 * name, by device and by environment. It then joins the three lists through Utils.union. The other
 * methods each run queries on the shared EntityManager. getEntriesFromDate, getDailyNewDevices and
 * getDailyVisits only write their counts to the debug log and return nothing.
 */
package com.ralsalor.report.analytics.proc;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.report.analytics.model.CubeSlice;
import com.ralsalor.report.analytics.model.Fact;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

import org.springframework.orm.jpa.JpaTemplate;

/**
 * Read queries over Fact, and getActivityTotal over the activity rows (ReportsEntity). Each
 * instance opens its own EntityManager, which the caller releases with closeEntManager.
 */
public class FactActivitiesDBQuery {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(FactActivitiesDBQuery.class, RalsalorLogger.MessagesBundles.CORE);
	private EntityManagerFactory factory;
	private EntityManager em;
	
	private JpaTemplate jpaTem = Utils.getJpaTemplate();
	
	public FactActivitiesDBQuery(){
		factory = jpaTem.getEntityManagerFactory();
		em = factory.createEntityManager();
	}
	
	/**
	 * Each pass keeps one CubeSlice per distinct key and adds one to its count for each matching
	 * Fact. A count is therefore a number of Fact rows, not a sum of their activity totals. The
	 * slice's other fields come from the first Fact seen with that key. For example, Facts (app x,
	 * device d1, env prod) and (app x, device d2, env prod) give names [x:2, carrying d1], devices
	 * [d1:1, d2:1] and environments [prod:2].
	 */
	public ArrayList<CubeSlice> getCubeEntriesToProc(int days){
		
		ArrayList<CubeSlice> ListOfNames=new ArrayList<CubeSlice>();
		ArrayList<CubeSlice> ListOfDevices=new ArrayList<CubeSlice>();
		ArrayList<CubeSlice> ListOfEnvironments=new ArrayList<CubeSlice>();
		
		//First get the entries of the last given number of days
		Query q = em.createQuery("Select m from Fact m where m.activityDate < :now AND m.activityDate > :thirtyDaysAgo");
		q.setParameter( "now" ,Utils.getSqlDate(0));
		q.setParameter( "thirtyDaysAgo" ,Utils.getSqlDate(days));
		
		List<Fact> eventEntries = q.getResultList();
		//Aggregate first by name
		for (Fact obj : eventEntries) {
			String name = obj.getAPPNAME();
			String date = obj.getACTIVITY_DATEStr();
			String version = obj.getAPPVERSION();
			String device = obj.getDEVICE_ID();
			String environment = obj.getENVIRONMENT();
			// Utils.isContained is used as an index lookup, where -1 means no slice yet holds this
			// name.
			int index = Utils.isContained(ListOfNames, name, "name");
			if (index!=-1) {
				ListOfNames.get(index).incrementCount();
			}
			else {
				ListOfNames.add(new CubeSlice(date, name, version, device, environment));
				// The new slice is incremented right away, the same as an existing one, so this
				// Fact is counted in it.
				ListOfNames.get(ListOfNames.size()-1).incrementCount();
			}
		}
		//Aggregate by device
		for (Fact obj : eventEntries) {
			String name = obj.getAPPNAME();
			String date = obj.getACTIVITY_DATEStr();
			String version = obj.getAPPVERSION();
			String device = obj.getDEVICE_ID();
			String environment = obj.getENVIRONMENT();
			int index = Utils.isContained(ListOfDevices, device, "device");
			if (index!=-1) {
				ListOfDevices.get(index).incrementCount();
			}
			else {
				ListOfDevices.add(new CubeSlice(date, name, version, device, environment));
				ListOfDevices.get(ListOfDevices.size()-1).incrementCount();
			}
		}
		//Aggregate by environment
		for (Fact obj : eventEntries) {
			String name = obj.getAPPNAME();
			String date = obj.getACTIVITY_DATEStr();
			String version = obj.getAPPVERSION();
			String device = obj.getDEVICE_ID();
			String environment = obj.getENVIRONMENT();
			int index = Utils.isContained(ListOfEnvironments, environment, "environment");
			if (index!=-1) {
				ListOfEnvironments.get(index).incrementCount();
			}
			else {
				ListOfEnvironments.add(new CubeSlice(date, name, version, device, environment));
				ListOfEnvironments.get(ListOfEnvironments.size()-1).incrementCount();
			}
		}
		//Now join the slices
		ArrayList<CubeSlice> ListOfResults = (ArrayList) Utils.union(ListOfNames, ListOfDevices);
		ListOfResults = (ArrayList) Utils.union(ListOfResults, ListOfEnvironments);
		
		// The four lists are dumped only when debug logging is on, since this walks every slice
		// again.
		if (logger.isDebugEnabled()) {
			logger.debug("ArrayList", "===========NAMES-START:");
			for (CubeSlice element : ListOfNames) {
				logger.debug("ArrayList", element.toString());
			}
			logger.debug("ArrayList", "===========NAMES-END:");
			logger.debug("ArrayList", "===========Devices-START:");
			for (CubeSlice element : ListOfDevices) {
				logger.debug("ArrayList", element.toString());
			}
			logger.debug("ArrayList", "===========Devices-END:");
			logger.debug("ArrayList", "===========Environments-START:");
			for (CubeSlice element : ListOfEnvironments) {
				logger.debug("ArrayList", element.toString());
			}
			logger.debug("ArrayList", "===========Environments-END:");
			logger.debug("ArrayList", "===========Result-START:");
			for (CubeSlice element : ListOfResults) {
				logger.debug("ArrayList", element.toString());
			}
			logger.debug("ArrayList", "===========Result-END:");
		}
		
		return ListOfResults;
	}
	
	public int getTotalActivityCount(){
		
		String queryStr = "select SUM(t.totalActivity) from Fact t";
		Query q = em.createQuery(queryStr);
		
		Object cObj = q.getSingleResult() ;
        // SUM over an empty table yields null, which is mapped to 0. intValue keeps only the low
        // 32 bits of a larger total.
        int count = (cObj == null) ? 0 : ( (Number) cObj).intValue();
        return count;
	}
	
	/**
	 * Both bounds are sent as java.sql.Date values and compared
	 * against activityDate. Both ends of the window are exclusive.
	 */
	public List<Fact> getEntriesToProcess(int days){
		
		//Get date for today
		Date now = new Date(); 
		java.sql.Date sqlNow = new java.sql.Date(now.getTime());
		//get date for the given number of days ago
		Calendar cnow = Calendar.getInstance();
		// cnow starts at the current moment, so both bounds carry the current clock time. The
		// lower bound is that time moved back the given number of calendar days.
		cnow.add(Calendar.DATE, -days);
        Date param = cnow.getTime(); 
		java.sql.Date sqlThirtyDaysAgo = new java.sql.Date(param.getTime());
		
		//Get the entries of the last given number of days
		Query q = em.createQuery("Select m from Fact m where m.activityDate < :now AND m.activityDate > :thirtyDaysAgo");
		q.setParameter( "now" , sqlNow);
		q.setParameter( "thirtyDaysAgo" , sqlThirtyDaysAgo);
		List<Fact> retList = q.getResultList();		
		return retList;
	}
	
	public List<Fact> getEntriesToProcess(){
		
		String queryStr = "select t from Fact t GROUP BY t.gadgetName,t.source,t.environment";
		Query q = em.createQuery(queryStr);
		return q.getResultList();
	}
		
	public void getEntriesFromDate(int day){
		
		DecimalFormat formatter = new DecimalFormat("00");
		// Pads the day to two digits, so 5 becomes 05. The pattern then matches any timestamp text
		// containing "-05 ", that is day 5 of any month and year.
		String dateFormat = formatter.format(day);
		
		String queryStr = "select t from Fact t WHERE t.activityTimestamp LIKE '%-"+dateFormat+" %'";
		
		Query q = em.createQuery(queryStr);
		List<Fact> dateEntries = q.getResultList();
		
		logger.debug("getEntriesFromDate", "Number of entries for "+dateFormat+" = "+dateEntries.size());
	}
	
	//Get the new devices that were observed this month
	public void getDailyNewDevices(){
		
		DecimalFormat formatter = new DecimalFormat("00");
		int total = 0;
		
		// Runs one query for each day number from 1 through 30 and sums the counts of Facts whose
		// activity is adoption-new. The pattern does not restrict the month or year.
		for (int i=1; i< 31; i++) {
			String dateFormat = formatter.format(i);
			
			String queryStr = "select t from Fact t WHERE t.activityTimestamp LIKE '%-"+dateFormat+" %' AND t.activity = 'adoption-new'";
			
			Query q = em.createQuery(queryStr);
			List<Fact> dateEntries = q.getResultList();
			total = total+dateEntries.size();
		}
		logger.debug("getDailyNewDevices", "Total new devices for month = "+total);
	}
	
	//Get the number of visits that were observed this month
	public void getDailyVisits(){
		
		DecimalFormat formatter = new DecimalFormat("00");
		int total = 0;
		
		// Uses the same per-day loop as getDailyNewDevices, but counts Facts whose activity is
		// init.
		for (int i=1; i< 31; i++) {
			String dateFormat = formatter.format(i);
			
			String queryStr = "select t from Fact t WHERE t.activityTimestamp LIKE '%-"+dateFormat+" %' AND t.activity = 'init'";
			
			Query q = em.createQuery(queryStr);
			List<Fact> dateEntries = q.getResultList();
			total = total+dateEntries.size();
		}
		logger.debug("getDailyVisits", "Total visits for month = "+total);
	}
		
	public int getActivityTotal(String sId){
		
		String queryStr = "select t from ReportsEntity t WHERE t.source = :sId";
		Query q = em.createQuery(queryStr);
		q.setParameter( "sId" , sId);
		// Loads every matching row only to take the size of the list.
		List<?> eventEntries = q.getResultList();
		return eventEntries.size();
	}
	
	public int getTotalNumEntries(){
		
		String queryStr = "select t from Fact t";
		Query q = em.createQuery(queryStr);
		return q.getResultList().size();
	}
	
	/**
	 * Closes the EntityManager that every query on this instance uses, so no query can run on the
	 * instance afterwards.
	 */
	public void closeEntManager(){	
		em.close();
	}
}
