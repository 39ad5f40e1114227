/*
 * Sends a message to an explicit list of device ids. It asks the store how many of those ids
 * exist, then cuts the id list into slices of batchSize and submits one thread-pool task per
 * slice. Each task loads the devices for its slice and passes them to sendNotificationToDevices
 * with a batch number that starts at 1. The listener's project and authentication context are
 * captured on the calling thread, installed in each task and cleared in finally. The returned
 * summary is built before any task has run.
 */
package com.ibm.pushworks.server.cloudant;

import com.ibm.pushworks.server.beans.Message;
import com.ibm.pushworks.server.beans.NotificationDevice;
import com.ibm.pushworks.server.core.PushServiceCloudantStore;
import com.ibm.pushworks.server.core.PushServiceListener;
import com.ibm.pushworks.server.core.PushServiceThreadPool;
import com.ibm.pushworks.server.exceptions.PushWorksException;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.notification.Dispatcher;

import java.util.List;

public class CloudantDevNotificationSender extends CloudantNotificationSender {

	private static final PushWorksLogger logger = new PushWorksLogger(
			CloudantDevNotificationSender.class,
			BaseLogger.MessagesBundles.CORE);
	
	public CloudantDevNotificationSender(PushServiceCloudantStore cloudantStore,Dispatcher dispatcher,PushServiceListener pushMessageListener, PushServiceThreadPool pushServiceThreadPool) 
	{
		super(cloudantStore,dispatcher,pushMessageListener,pushServiceThreadPool);
		
	}

	@Override
	public NotificationSummary send(final Message message, final String applicationId, int batchSize, boolean messageStatusEnabled)throws PushWorksException
	{
		int beginId = 0;
		int endId = 0;
		int totalDevices = 0;
		long delayTimeout = 0L;

		List<String> devices = message.getTarget().getDeviceIds();
		// An empty id list returns a zero summary without asking the store.
		if (devices.size() == 0) {
			return new NotificationSummary(0, 0);
		}
		
		PushServiceCloudantStore.CloudantStatsObject stats  = cloudantStore.getDeviceStats(applicationId, devices);

		// The summary reports the store's count, while the slicing below walks the full id list,
		// including ids the store did not count.
		if (stats.getCount() == 0) {
			return new NotificationSummary(0, 0);
		} else {
			totalDevices = (int) stats.getCount();
		}
		final PushServiceListener listener = pushMessageListener;
		// Captured here because the tasks run on pool threads that do not carry this thread's
		// context.
		final Object projectLocal = listener == null ? null : listener.getProjectLocal();
		final Object authenticationContext = listener == null ? null : listener.getAuthenticationContext();
		boolean isLastBatchT = false;
		// batchSize must be greater than zero; with 0 the loop index never advances.
		final int splitSize = batchSize ;
		int minId = 0;
		int maxId = devices.size();
		int batchNumber = 1;
		// Example: 250 ids with batchSize 100 give slices [0,100), [100,200) and [200,250) as
		// batches 1, 2 and 3.
		for (int i=minId;i<maxId;i=i+splitSize){
			beginId = i;
			endId = i+splitSize;
			// Clamps the last slice so that subList never runs past the end of the list.
			if (endId > devices.size())
				endId = devices.size();

			// subList is a view over the message's list, and the task reads it later, so that list
			// must not change size while tasks are pending.
			final List<String> subList = devices.subList(beginId, endId);
			if (endId >= devices.size())
				isLastBatchT = true;
			
			boolean isLastBatch = isLastBatchT;			
			logger.debug("send()", "isLastBatch is "+isLastBatch);
			logger.debug("send()", "Send the message by DeviceId for beginId "+beginId+" and endId "+endId+" the size of sublist is "+subList.size());
			// The loop counter changes on each pass, so a final copy is taken for the anonymous
			// task to capture.
			final int batchNo = batchNumber;
			pushServiceThreadPool.submit(new Runnable() {
				@Override
				public void run() {
					try {
						if(listener != null) listener.setProjectLocalAndAuthenticationContext(projectLocal, authenticationContext);
				
						List<NotificationDevice> notificationDevices = cloudantStore.getNotificationDevices(applicationId, subList);
						// A slice whose ids match no stored devices is skipped, so the empty-list
						// exception in sendNotificationToDevices is never raised from here.
						if (notificationDevices != null && notificationDevices.size() > 0)
						sendNotificationToDevices (applicationId, message, notificationDevices,batchNo, messageStatusEnabled);
						
					} catch(Throwable th) {
					// Any failure is logged inside the task; send has already returned, and the
					// caller does not learn of it.
					logger.error(th, "submitNotification", "logger.submitNotificationFailed");
					} finally {
					if(listener != null) listener.clearContext();
					}
				}
			});
			batchNumber++;
		}

	// delayTimeout is never raised above 0 here, so the summary always carries a zero delay.
	return new NotificationSummary(delayTimeout, totalDevices);
	}
}
