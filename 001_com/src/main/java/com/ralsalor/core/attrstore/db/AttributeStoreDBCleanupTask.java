/*
 * Periodically deletes stale attribute store rows through the DAO bean named attributeStoreDAO.
 * The task registers itself only when the configured attribute store type is database, and each
 * step passes the configured stale period to the DAO.
 */
package com.ralsalor.core.attrstore.db;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;
import com.ralsalor.server.task.api.TaskBase;

public class AttributeStoreDBCleanupTask extends TaskBase {

	/**
	 * Stays 0 if never set, which makes the cutoff the current time.
	 */
	private float stalePeriodDays;
	
	private static final String ATTRSTORE_KEY = "mfp.attrStore.type";
	private static final String ATTRSTORE_VALUE_DATABASE = "database";

	/**
	 * Looked up from the bean factory when the task is constructed, so that bean must exist by
	 * then.
	 */
	private IAttributeStoreDAO attributeStoreDAO = (IAttributeStoreDAO) RssBrokerUtils
			.getBeanFactory().getBean("attributeStoreDAO");
	
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(
			AttributeStoreDBCleanupTask.class, RalsalorLogger.MessagesBundles.CORE);

	@Override
	public void step() {
		String methodName = "step";
		logger.entering(methodName);

		attributeStoreDAO.deleteStale(this.stalePeriodDays);

		logger.exiting(methodName);

	}

	public void setStalePeriodDays(float days) {
		this.stalePeriodDays = days;
	}

	public void setcleanupFrequency(Long minutes) {
		// Minutes become the task delay in seconds: 30 gives 1800.
		this.setDelayInSeconds(minutes * 60);
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		String attrStoreManager = RalsalorConfiguration.getInstance().getStringProperty(ATTRSTORE_KEY);
		if (attrStoreManager.equals(ATTRSTORE_VALUE_DATABASE)) {
			registerTask();
		}
	}

}
