package com.ralsalor.database;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;

/**
 * Creates a {@link CloudantConnector} based on an input POJO.
 */
public class CloudantConnectorFactory {
	protected final RalsalorServerLogger logger = new RalsalorServerLogger(CloudantConnectorFactory.class, RalsalorLogger.MessagesBundles.CORE);
	
	public final static String BEAN_ID = "cloudantConnectorFactory";
	/**
	 * 
	 * @param clazz input POJO class
	 * @return generated {@link CloudantConnector}
	 */
	public <T> CloudantConnector<T> createCloudantConnector(Class<T> clazz){
		// Each call returns a new connector. Instances are not cached or shared between callers.
		return new CloudantConnector<T>(clazz);
	}
	
}
