/*
 * Runs one analytics pass over the staging database. It first checks that the JPA template has an
 * entity manager factory, then hands the work to a new EventProcessor, processing entries before
 * the cube. BEAN_ID gives the bean name this driver is registered under.
 */
package com.ralsalor.report.analytics.driver;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.report.analytics.proc.EventProcessor;
import com.ralsalor.report.analytics.proc.Utils;

//Access mechanism for processing events in a staging db

public class FactDBDriver {

	public static final String		BEAN_ID	= "factDriver";
	private static final RalsalorServerLogger	logger	= new RalsalorServerLogger(FactDBDriver.class, RalsalorLogger.MessagesBundles.CORE);

	public void step() {

		logger.debug("step", "Starting Processor, called step()");
		// With no factory, step logs and returns before any processor is built, so the call does
		// nothing.
		if(Utils.getJpaTemplate().getEntityManagerFactory() == null){
			logger.infoNoExternalization("step", "Unable to get EntityManagerFactory.  Note analytics is not supported in development environments");
			return;
		}
		EventProcessor eProc = new EventProcessor();

		logger.debug("step", "Processing latest entries from Staging DB... ");
		eProc.processEntries(2);
		// Runs only after processEntries has returned.
		eProc.processCube();
		logger.debug("step", "Finished Process");
	}

}
