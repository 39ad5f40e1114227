/*
 * Adds notification counts from the notification database into fact rows keyed by date, event
 * source and mediator, then records how many entries were read. step reads pages of 1000 entries
 * through a new NotificationDBQuery each pass. For each entry it either persists a new
 * NotificationEntity or raises the stored total. A NotificationProcReport with the current time
 * and the count is persisted once the loop ends.
 */
package com.ralsalor.report.analytics.driver;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.report.analytics.model.NotificationEntity;
import com.ralsalor.report.analytics.model.NotificationMap;
import com.ralsalor.report.analytics.model.NotificationProcReport;
import com.ralsalor.report.analytics.proc.NotificationDBQuery;
import com.ralsalor.report.analytics.proc.Utils;
import com.ralsalor.report.impl.NotificationReportsEntity;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

//Access mechanism for processing entries in the notification db

public class NotificationDBDriver {

	public static final String					BEAN_ID	= "notificationDriver";
	private static final RalsalorServerLogger	logger	= new RalsalorServerLogger(NotificationDBDriver.class, RalsalorLogger.MessagesBundles.CORE);

	public void step() {

		logger.debug("step", "Starting Processor, called step()");
		if(Utils.getJpaTemplate().getEntityManagerFactory() == null){
			logger.infoNoExternalization("step", "Unable to get EntityManagerFactory.  Note analytics is not supported in development environments");
			return;
		}
		logger.debug("step", "Processing latest entries from Notification DB... ");
		// Offsets run 0, 1000, 2000… until a page comes back empty.
		int step =1000;
		int offset= 0;
		int recordsProcessed=0;
		boolean done = false;
		while(!done){
			ArrayList<NotificationMap> eventEntries = null;
			NotificationDBQuery sQuery = new NotificationDBQuery();
			try {
			eventEntries = sQuery.getEntriesToProcess(offset,step);
			int totalNotifications = 0;
			logger.debug("step", "# Entries retrieved: " + eventEntries.size());
			// The empty page still finishes its pass, adding 0 to recordsProcessed.
			if(eventEntries.size() == 0){
				done =true;
			}
			for (int i = 0; i<eventEntries.size(); i++) {
				NotificationReportsEntity sEvent = new NotificationReportsEntity();
				NotificationMap sObj = eventEntries.get(i);
				Date sEventDate = Utils.getSQLDateFomatted(sObj.getDate());
				sEvent.setEventSource(sObj.getEventSource());
				sEvent.setMediator(sObj.getMediator());
				// Replaced for each entry rather than summed across entries.
				totalNotifications = sObj.getCount();
		
				Integer totalObj = sQuery.getTotalNotifications(sEventDate, sEvent.getEventSource(), sEvent.getMediator());
				// Initialize the entity in the fact database if it doesn't
				// exist
				if (totalObj == null || totalObj == 0) {
					NotificationEntity event = new NotificationEntity();
					event.setNOTIFICATION_DATE(sEventDate);
					event.setEVENT_SOURCE(sEvent.getEventSource());
					event.setMEDIATOR(sEvent.getMediator());
					event.setTOTAL_NOTIFICATIONS(totalNotifications);
					Utils.persistEntity(event, 4);
				} else {
					sQuery.updateTotalNotifications(sEventDate, sEvent.getEventSource(), sEvent.getMediator(), totalObj + totalNotifications);
				}
				
			}
			
			} finally {
			// Closes the page's entity manager even when a query throws. The exception then leaves
			// step with no report persisted.
			sQuery.closeEntManager();
			}
			// Counts entries retrieved, not rows inserted.
			recordsProcessed+=eventEntries.size();
			offset+=step;
		}
		
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		NotificationProcReport pevent = new NotificationProcReport();
		pevent.setACTIVITY_DATE(timestamp);
		pevent.setNUM_PROCESSED(recordsProcessed);
		Utils.persistEntity(pevent, 5);
		
		logger.debug("step", "Finished Process");
	}

}
