/*
 * Rebuilds the Cube table and loads Fact rows from staging data. processCube deletes every Cube
 * row and asks FactActivitiesDBQuery for slices over a 30-day window. It copies each slice into a
 * new Cube, persists it, and then closes that query's EntityManager. processEntries pages through
 * staging rows 1000 at a time through StagingDBQuery and turns each row with a non-empty device ID
 * into a persisted Fact. When paging ends, it persists one ProcReport holding the number of
 * staging rows read.
 */
package com.ralsalor.report.analytics.proc;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.report.analytics.model.Cube;
import com.ralsalor.report.analytics.model.CubeSlice;
import com.ralsalor.report.analytics.model.Fact;
import com.ralsalor.report.analytics.model.ProcReport;
import com.ralsalor.report.analytics.model.StagingMap;
import com.ralsalor.report.impl.ReportsEntity;

import java.math.BigInteger;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

public class EventProcessor {
	
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(EventProcessor.class, RalsalorLogger.MessagesBundles.CORE);
	
	/**
	 * The delete runs before the query, so when no slices come back the Cube table is left empty.
	 * The 30 passed below is the day window forwarded to getCubeEntriesToProc.
	 */
	public void processCube(){	
		
		//First, purge the data
		Utils.deleteWithQuery("DELETE FROM Cube t");
		ArrayList<CubeSlice> eventEntries = null;
		FactActivitiesDBQuery sQuery = new FactActivitiesDBQuery();
		//Here, all date entries are for 30 days
		eventEntries = sQuery.getCubeEntriesToProc(30);
		
		logger.debug("processCube", "# Cube Entries retrieved: "+eventEntries.size());
		for (int i=0; i< eventEntries.size(); i++) {
			
			CubeSlice slice = eventEntries.get(i);
			
			//Prepare an object
			Cube cEvent = new Cube();
			
			//First process the date
			try {
				//Here the activity date is a string formatted for DB
				Date sEventDateTime = Utils.getSQLDateFomatted(slice.getDate());
				// Each field below sits in its own try. If reading or converting one value throws,
				// only that column is set to null, and the Cube is still persisted with the
				// others.
				cEvent.setACTIVITY_DATE(sEventDateTime);
			} catch (Exception e) {
				logger.debug(e, "processCube", e.getMessage());
				cEvent.setACTIVITY_DATE(null);
			}
			
			//Then process the app name
			try {
				cEvent.setAPP_NAME(slice.getName());
			} catch (Exception e) {
				logger.debug(e, "processCube", e.getMessage());
				cEvent.setAPP_NAME(null);
			}
			
			//process version
			try {
				cEvent.setAPP_VERSION(slice.getVersion());
			} catch (Exception e) {
				logger.debug(e, "processCube", e.getMessage());
				cEvent.setAPP_VERSION(null);
			}
			
			//process device id
			try {
				cEvent.setDEVICE_ID(slice.getDevice());
			} catch (Exception e) {
				logger.debug(e, "processCube", e.getMessage());
				cEvent.setDEVICE_ID(null);
			}
			
			//process environment
			try {
				cEvent.setENVIRONMENT(slice.getEnvironment());
			} catch (Exception e) {
				logger.debug(e, "processCube", e.getMessage());
				cEvent.setENVIRONMENT(null);
			}

			//process total activity
			try {
				// The slice's int count is widened to BigInteger. A slice from
				// getCubeEntriesToProc holds the number of Fact rows that fell into it.
				cEvent.setTotActivity(BigInteger.valueOf(slice.getCount()));
			} catch (Exception e) {
				logger.debug(e, "processCube", e.getMessage());
				cEvent.setTotActivity(null);
			}
			
			//Now, the object is complete, persist
			Utils.persistEntity(cEvent,1);
		}
		// Closed only after the loop, once every slice has been read into memory and persisted.
		sQuery.closeEntManager();
	}
	
	/**
	 * A type of 1 reads pages with getEntriesToProcess, and a type of 2 reads them with
	 * getEntriesBasedOnLatestDatePRDb. Both take the same offset and page size.
	 */
	public void processEntries(int type){
		int step=1000;
		int offset=0;
		int recordsProcessed=0;
		boolean done=false;
		
		// Loops until a page comes back empty. For example, with 2500 staging rows, offsets 0,
		// 1000 and 2000 return 1000, 1000 and 500 rows. Offset 3000 returns none and ends the
		// loop, leaving recordsProcessed at 2500.
		while (!done) {
			ArrayList<StagingMap> eventEntries = null;
			// A fresh StagingDBQuery, and with it a fresh EntityManager, is opened for each page
			// and closed at the end of that page.
			StagingDBQuery sQuery = new StagingDBQuery();
			
			switch(type){
				case 1:eventEntries = sQuery.getEntriesToProcess(offset, step);
					break;
				case 2:eventEntries = sQuery.getEntriesBasedOnLatestDatePRDb(offset, step);
					break;
			}
			
			int totalActivity = 0;
			
			logger.debug("processEntries", "# Entries retrieved: "+eventEntries.size());
			if (eventEntries.size()==0){
				done=true;
			}
			for (int i=0; i< eventEntries.size(); i++) {
				// The ReportsEntity only carries the staging values over to the Fact; it is not
				// persisted here.
				ReportsEntity sEvent = new ReportsEntity();
				StagingMap sObj = eventEntries.get(i);
				Date sEventDate = Utils.getSQLDateFomatted(sObj.getDate());
				sEvent.setSource(sObj.getSource());
				sEvent.setEnvironment(sObj.getEnvironment());
				sEvent.setGadgetName(sObj.getName());
				sEvent.setGadgetVersion(sObj.getVersion());
				sEvent.setUserAgent(sObj.getUserAgent());
				sEvent.setDeviceId(sObj.getDeviceId());
				sEvent.setDeviceOs(sObj.getDeviceOs());
				sEvent.setDeviceModel(sObj.getDeviceModel());

				totalActivity = sObj.getCount();
				
				// prepare fact activities object
				Fact event = new Fact();
				
				// Build event
				event.setACTIVITY_DATE(sEventDate);
				event.setAPPNAME(sEvent.getGadgetName());
				event.setAPPVERSION(sEvent.getGadgetVersion());
				event.setENVIRONMENT(sEvent.getEnvironment());
				event.setTOTAL_ACTIVITY(totalActivity);
				event.setDEVICE_OS(sEvent.getDeviceOs());
				event.setDEVICE_MODEL(sEvent.getDeviceModel());
				// Rows with an empty device ID are logged and dropped. The Fact is built but never
				// persisted.
				if (sEvent.getDeviceId().isEmpty()) { //First we check for empty device IDs
					logger.debug("processEntries", "Found a NULL device ID, trashing event!!");
					event.setDEVICE_ID(null);
				} else {
					event.setDEVICE_ID(sEvent.getDeviceId());
					logger.debug("processEntries", "Found a valid device ID, saving event!!");
					Utils.persistEntity(event,2);
				}

			}
			sQuery.closeEntManager();
			// Counts every row read, including those dropped for an empty device ID, so the
			// reported number can exceed the number of Facts written.
			recordsProcessed=recordsProcessed+eventEntries.size();
			offset=offset+step;
		}
		//Keep track of the records processed
		Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
		//prepare processing report object
		ProcReport pevent = new ProcReport();
				
		// Build event
		pevent.setACTIVITY_DATE(timestamp);
		// The report is stamped with the current time and written once, after the last page.
		pevent.setNUM_PROCESSED(recordsProcessed);
		//persist event
		Utils.persistEntity(pevent,3);
	}
	

}
