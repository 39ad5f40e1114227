/*
 * Runs periodic device maintenance, with every setting read from PlatformUsageService. While
 * tracking is enabled, the first step only sets the repeat delay and warns about settings outside
 * the recommended values. Each later step deletes old license-term entries, logs license terms,
 * processes devices against the decommission period and archives records using the sum of both
 * periods. When tracking is disabled, the task unregisters itself.
 */
package com.ralsalor.integration.db;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.integration.services.api.PlatformUsageService;
import com.ralsalor.server.task.api.TaskBase;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>
 * Periodically decommissions inactive devices and archives decommissioned device records. The first step only
 * sets up the task interval; the task unregisters itself when device tracking is disabled.
 * </p>
 */

public class PlatformUsageProcessingTask extends TaskBase{

	public static final String BEAN_ID = "platformUsageProcessingTask";
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(PlatformUsageProcessingTask.class,
			RalsalorLogger.MessagesBundles.CORE);
	/**
	 * Stays false until the first enabled step has set the delay, so device work starts only on
	 * the step after that.
	 */
	private boolean interval_initialized = false;

	
	/**
	 * Injected by Spring through the setter; step calls it directly, so it must be set before the
	 * first run.
	 */
	private PlatformUsageService platformUsageService;
	
	@Autowired
	public void setPlatformUsageService(
			PlatformUsageService platformUsageService) {
		this.platformUsageService = platformUsageService;
	}

	@Override
	public void step() {
		final String methodName = "step";
		logger.debug(methodName, "called step()");
		
		
		// Both settings are read again on each step, so a changed value applies from the next run.
		boolean deviceTrackingEnabled = this.platformUsageService.deviceTrackingEnabled();
		int decommissionWhen = this.platformUsageService.getDecommissionWhen();
		
		if (deviceTrackingEnabled) {
			
			if (this.interval_initialized) {
				logger.debug(methodName, "Starting the decommisisoning task ");
			
				// A negative decommission period skips all device work for this step and only logs
				// an error.
				if (decommissionWhen >= 0) {

					logger.debug(methodName, "Decomissioning inactive devices");

					this.platformUsageService.deleteOlderLicenseTermsEntries(this.platformUsageService
							.getDecommissionWhen());

					this.platformUsageService.logLicenseTerms();

					this.platformUsageService.processDevices(this.platformUsageService.getDecommissionWhen());

					int archiveWhen = this.platformUsageService.getArchiveDecommissionedWhen();

					if (archiveWhen >= 0) {
						logger.debug(methodName, "Archiving decommissioned devices");

						// The argument is the sum of both periods; for example, decommission 90
						// and archive 30 pass 120.
						this.platformUsageService.archiveDeviceRecords(decommissionWhen + archiveWhen);

					} else {
						logger.errorNoExternalization(methodName,
								"wl.device.archiveDecommissioned.when property cannot have negative values");
					}
				} else {
					logger.errorNoExternalization(methodName,
							"wl.device.decommission.when property cannot have negative values");
				}
			} else { 
				logger.debug(methodName, "Initializing Interval - Decommissioning");
				long processingInterval = this.platformUsageService.getDecommissioningTaskInterval();
				
				// Any interval other than 86400 only logs a warning; the configured value is still
				// applied below.
				if (processingInterval != 86400L) {
					logger.warn(methodName, Messages.logger.recommendedDecommissionTaskInterval, "wl.device.decommissionProcessingInterval");
				}
				setDelayInSeconds(Long.valueOf(processingInterval));
				// A decommission period below 30 logs a warning but is still used.
				if (decommissionWhen < 30) {
					logger.warn(methodName, Messages.logger.recommendedDecommissioningPeriod, "wl.device.decommission.when"); 
				}
				this.interval_initialized = true;
			}
			
			logger.debug(methodName, "Finished processing the Devices Table, step() ended");
		} else {
			// With tracking off, the task removes itself, and the interval flag is not reset.
			unregisterTask();
		}
	}
}
