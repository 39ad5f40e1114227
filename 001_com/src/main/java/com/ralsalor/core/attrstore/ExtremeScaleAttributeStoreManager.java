/*
 * Connects to an ObjectGrid using the endpoint, credentials and grid name held in an
 * ExtremeScaleManagerConfiguration, and gives the inherited attribute store logic the one
 * configured map whatever the tenant. The configuration comes either from the constructor or, when
 * none was passed, from the bean factory at connect time. connect must run before getMap, because
 * getMap reads the map name from the configuration that connect may set.
 */
package com.ralsalor.core.attrstore;

import com.ibm.websphere.objectgrid.ObjectMap;
import com.ibm.websphere.objectgrid.Session;
import com.ibm.websphere.objectgrid.UndefinedMapException;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.util.RssBrokerUtils;

import java.io.IOException;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public class ExtremeScaleAttributeStoreManager extends AbstractXSAttributeStoreManager implements InitializingBean {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(ExtremeScaleAttributeStoreManager.class, RalsalorLogger.MessagesBundles.CORE);

	private ExtremeScaleManagerConfiguration configBean;
	
	@Override
	public void connect() throws IOException {
		String methodName="connect";
		logger.entering("connect");
		
		// Uses the bean registered under BEAN_ID when no configuration was given to the
		// constructor.
		if (this.configBean == null) {
			this.configBean = (ExtremeScaleManagerConfiguration)RssBrokerUtils.getBeanFactory().getBean(ExtremeScaleManagerConfiguration.BEAN_ID);
		}
		// Logs the configuration through its toString, which prints the password masked.
		logger.debug("connect", String.valueOf(configBean));
		
		realConnect(configBean.endpoint, configBean.userName, configBean.password, configBean.gridName);
		logger.exiting("connect");
	}
	
	public void afterPropertiesSet() throws Exception {
		connect();
	}

	protected ObjectMap getMap(Session session, String tenantId)
			throws UndefinedMapException {
		// tenantId is not used here: every tenant gets the map named in the configuration.
		ObjectMap map = session.getMap(this.configBean.mapName);
		logger.debug("getMap", "map = " + map);
		return map;
	}

	
	/**
	 * Connects while constructing, so the bean registered under BEAN_ID must already exist; when
	 * Spring builds this bean, afterPropertiesSet then calls connect a second time.
	 */
	public ExtremeScaleAttributeStoreManager() throws IOException {
		
		connect();
	}
	
	/**
	 * Only stores the configuration; the caller must call connect, as main does, before any map is
	 * read.
	 */
	public ExtremeScaleAttributeStoreManager(ExtremeScaleManagerConfiguration config) {
		this.configBean = config;
	}
	
	/**
	 * Stores one attribute through a handler and commits it, then reads all attributes through a
	 * second handler for the same ids; the loop body runs once.
	 */
	public static void main(String[] args) throws Exception {
		
		ExtremeScaleManagerConfiguration config = new ExtremeScaleManagerConfiguration("203.0.113.10:2809", null, null, "Grid", "Map1");
		ExtremeScaleAttributeStoreManager manager = new ExtremeScaleAttributeStoreManager(config);
		manager.connect();
		
		System.out.println("connect done");
		
		DistributedAttributeStoreFactory factory = new DistributedAttributeStoreFactory();
		factory.setManager(manager);
		
		for (int i=0; i< 1; i++) {
			IDistributedAttributeStoreHandler handler = factory.getAttributeHandler("Map1", "cons1", "cl1", "sess1", 0L);
			handler.set("a1", new AttributeData("d4", -1L, false));
			handler.commit();
			
			IDistributedAttributeStoreHandler handler2 = factory.getAttributeHandler("Map1", "cons1", "cl1", "sess1", 0L);
			System.out.println("AFTER: " + handler2.getAll());
		}
		
		
	}

}
