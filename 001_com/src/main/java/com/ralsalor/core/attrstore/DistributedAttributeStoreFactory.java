package com.ralsalor.core.attrstore;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * This object is used to interact with the attribute store.
 */
public class DistributedAttributeStoreFactory implements InitializingBean {

	/**
	 * Configuration key naming the attribute store type. When it is unset or empty, the HTTP
	 * session manager is used.
	 */
	private static final String MFP_ATTR_STORE_TYPE = "mfp.attrStore.type";

	@Autowired
	private AutowireCapableBeanFactory beanFactory;
	
	private final static RalsalorServerLogger logger = new RalsalorServerLogger(DistributedAttributeStoreFactory.class,  RalsalorLogger.MessagesBundles.CORE);
	/**
	 * The bean ID
	 */
	public static final String BEAN_ID = "attributeStoreFactory";
	/**
	 * Wraps default tenant ID "tenant"
	 */
	public static final String DEFAULT_TENANT = "tenant";
	/**
	 * "@@currentSession@@" wraps the predefined string, which is used for the handler creation in the case of session dependent handler.
	 * @see DistributedAttributeStoreFactory#getAttributeHandler(String, String, String, String, long)
	 * @see DistributedAttributeStoreFactory#getAttributeHandler(String, String, String, long)
	 */
	public static final String CURRENT_SESSION = "@@currentSession@@";
	/**
	 * Wraps attribute store manager implementation class name.
	 */
	public static final String ATTRIBUTE_STORE_MANAGER_IMPL = "ibm.ralsalor.attrStore.manager"; 

	private IDistributedAttributeStoreManager manager;

	private static final String HTTPSESSION_MANAGER_CLASS_NAME = "com.ralsalor.core.attrstore.HTTPSessionAttributeStoreManager"; 
	private static final String LOCAL_MANAGER_CLASS_NAME = "com.ralsalor.core.attrstore.LocalAttributeStoreManager"; 
	private static final String XS_MANAGER_CLASS_NAME = "com.ralsalor.core.attrstore.ExtremeScaleAttributeStoreManager";
	private static final String DB_MANAGER_CLASS_NAME = "com.ralsalor.core.attrstore.DBAttributeStoreManager";
	private static final String DATACACHE_MANAGER_CLASS_NAME = "com.ralsalor.core.attrstore.DataCacheAttributeStoreManager";

	/**
	 * A config value is matched to these names after upper-casing, so "database" and "DataBase"
	 * both select DATABASE. A new constant also needs a case in getManagerTypeClassName, otherwise
	 * startup fails with a null class name.
	 */
	public static enum ManagerTypes {	
		EXTREMESCALE, HTTPSESSION, DATABASE, LOCAL, DATACACHE
	}

	/**
	 * Returns the factory bean instance
	 */
	public static DistributedAttributeStoreFactory getInstance() {
		// The factory must be registered in the bean factory under BEAN_ID, or this lookup fails.
		return (DistributedAttributeStoreFactory) RssBrokerUtils.getBeanFactory().getBean(BEAN_ID);
	}

	/**
	 * @param tenantId  - tenant ID should not be <code>null</code>
	 * @param consumerId- consumer name should not be <code>null</code> 
	 * @param clientId - client ID should not be <code>null</code>
	 * @param sessionId - <code>null</code> means the cross session handler will be returned and  any changing of session data will raise <code> SessionDoesNotExistException </code>. To set the current session use "@@currentSession@@" predefined term
	 * @param expirationWindowMsec - the millisecond duration of the expiration window, which allows to get attribute close to its expiry date 
	 * @return - the handler object
	 * @throws IOException - in case of underlying store exceptions  
	 */
	public IDistributedAttributeStoreHandler getAttributeHandler(String tenantId, String consumerId, String clientId, String sessionId, long expirationWindowMsec) throws IOException {
		// The handler reads the stored data in its constructor, so every call makes one manager
		// get.
		return new DistributedAttributeStoreHandlerImpl(manager, tenantId, consumerId, clientId, sessionId, expirationWindowMsec);
	}
	/**
	 * @param tenantId  - tenant ID should not be <code>null</code>
	 * @param consumerId- consumer name should not be <code>null</code> 
	 * @param clientId - client ID should not be <code>null</code>
	 * @param expirationWindowMsec - the millisecond duration of the expiration window, which allows to get attribute close to its expiry date 
	 * @return - the handler object, which is suitable for the sesion independent and session dependent modes
	 * @throws IOException - in case of underlying store exceptions  
	 */
	public IDistributedAttributeStoreHandler getAttributeHandler(String tenantId, String consumerId, String clientId, long expirationWindowMsec) throws IOException {
		// The handler takes over the session ID found in the stored data, or null when nothing is
		// stored.
		return new DistributedAttributeStoreHandlerImpl(manager, tenantId, consumerId, clientId, CURRENT_SESSION, expirationWindowMsec);
	}
	
	/**
	 * @see IDistributedAttributeStoreManager#destroyTenant(String)
	 * @throws IOException - in case of underlying store exceptions
	 */
	public void destroyTenant(String tenantId) throws IOException{
		manager.destroyTenant(tenantId);
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		RalsalorConfiguration mfpConfig = RalsalorConfiguration.getInstance();
		String managerType = mfpConfig.getStringProperty(MFP_ATTR_STORE_TYPE);
		// Returns null when the configured value matches no type. The error is already logged at
		// that point.
		String classToAutoWire = getManagerTypeClassName(managerType);
		logger.info("afterPropertiesSet", Messages.logger.attrStoreManagerType, classToAutoWire);
		if (classToAutoWire == null) {
			logger.error("afterPropertiesSet", Messages.logger.attributeStoreManager_null);
			throw new Exception("Distribute attribute store manager is not defined properly: " + managerType
						+ ", choose one of the available types: {HttpSession, ExtremeScale, " + "database}}");
		}
		// A manager injected through setManager is kept, and autowiring runs only when none was
		// set. Class.forName failures propagate out of startup.
		if (null == manager) {
			manager = (IDistributedAttributeStoreManager) beanFactory.autowire(Class.forName(classToAutoWire),
					AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
			logger.debug("afterPropertiesSet", "Attribute Store manager is: "
					+ (manager != null ? classToAutoWire : "null"));
		}

		if (manager == null) {
			logger.error("afterPropertiesSet", Messages.logger.attributeStoreManager_null);
			throw new Exception("Distribute attribute store manager is not defined properly: " + managerType
					+ ", please choose one of the available types: {HttpSession, ExtremeScale, " + "database}}");
		}
		
		// Exactly one pairing is accepted: session dependent mode requires the HTTP session
		// manager, and session independent mode forbids it. Injected managers are checked too.
		boolean sessionIndependent = mfpConfig.isSessionIndependent();
		// reject a manager type that conflicts with the configured session mode
		if (sessionIndependent && (manager instanceof HTTPSessionAttributeStoreManager)) {
			logger.error("afterPropertiesSet", Messages.logger.attributeStoreManager_sessionIndependentConflict);
			throw new Exception("Properties conflict: "+MFP_ATTR_STORE_TYPE+" conflicts with mfp.session.independent. " +
					"Attribute store type 'httpSession' cannot be configured in sesion independent mode");
		}		
		if (!sessionIndependent && !(manager instanceof HTTPSessionAttributeStoreManager)) {
			logger.error("afterPropertiesSet", Messages.logger.attributeStoreManager_sessionDependentConflict, managerType);
			throw new Exception("Properties conflict: "+MFP_ATTR_STORE_TYPE+" conflicts with mfp.session.independent. " +
					"Attribute store type '"+managerType+"' cannot be configured in session dependent mode");
		}		
		logger.info("afterPropertiesSet", Messages.logger.isSessionIndependent, sessionIndependent);
	}
	/* 
	 * The default attribute store manager type is HTTPSESSION, 
	 */
	private String getManagerTypeClassName(String managerType) {
		String classToFetch = null;
		String MN = "getManagerTypeClassName";
		// Null or empty falls back to the HTTP session manager.
		if (StringUtils.isEmpty(managerType)) {
			classToFetch = HTTPSESSION_MANAGER_CLASS_NAME;
		} else {		
			try {
				switch (DistributedAttributeStoreFactory.ManagerTypes.valueOf(managerType.toUpperCase())) {
				case DATABASE:
					classToFetch = DB_MANAGER_CLASS_NAME;
					break;
				case HTTPSESSION:
					classToFetch = HTTPSESSION_MANAGER_CLASS_NAME;
					break;
				case EXTREMESCALE:		
					classToFetch = XS_MANAGER_CLASS_NAME;
					break;
				case LOCAL:
					classToFetch = LOCAL_MANAGER_CLASS_NAME;
					break;
				case DATACACHE:
					classToFetch = DATACACHE_MANAGER_CLASS_NAME;
					break;
				default:
				}
			}
			catch (IllegalArgumentException e) {
				// An unknown type is only logged here. The null return makes afterPropertiesSet
				// throw.
				logger.error(MN, Messages.logger.illegalAttributeStoreManagerType, managerType);	
			}
		}
		return classToFetch;
	}
	
	/**
	 * Must be called before afterPropertiesSet to take effect instead of the configured type.
	 */
	public void setManager(IDistributedAttributeStoreManager manager) {
		this.manager = manager;
	}

}
