package com.ralsalor.core.attrstore;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.MapUtils;

/**
 * 
 * This handler manages the store for one unique key 
 * (which is the combination of [tenant ID, client ID, consumer ID, session ID]),
 * or for unique key [tenant ID, client ID, consumer ID] if the cross session handler is specified.  
 * 
 */
class DistributedAttributeStoreHandlerImpl implements IDistributedAttributeStoreHandler {

	private final static RalsalorServerLogger logger = new RalsalorServerLogger(DistributedAttributeStoreHandlerImpl.class,RalsalorLogger.MessagesBundles.CORE);
	
	protected final IDistributedAttributeStoreManager manager;

	protected final String tenantId;
	protected final String consumerId;
	protected final String clientId;
	protected final String sessionId;
	
	/**
	 * Pending sets not yet committed. They take priority over savedMap on reads, and commit clears
	 * them.
	 */
	private Map<String, AttributeData> attributeCachedMap = null;
	/**
	 * Names marked for deletion. They hide saved values until commit writes the store without
	 * them.
	 */
	private final Set<String> removedAttributes;
	/**
	 * Attributes dropped while loading, either because they expired or because they belong to
	 * another session. A non-empty map forces commit to write, and since it is never cleared,
	 * every later commit of this handler writes.
	 */
	private Map<String, AttributeData> expiredAttributes = null;

	/**
	 * Data last loaded or committed; null when nothing is stored. Expired entries are removed from
	 * it in place by the constructor.
	 */
	private AttributeStore savedMap = null;
	/**
	 * This object is an optional native storage "snapshot", which allows us to know on commit time that stored data has been changed 
	 * by this or by other handler 
	 * @see com.ralsalor.core.attrstore.AttributeStoreGetResult 
	 */
	Object nativeOldData = null;
	
	private boolean sessionDestroyed = false;
	
	/**
	 * The duration of the expiration window, which allows to get attribute close to its expiry date 
	 */
	private final long expirationWindowMsec;
	
	/**
	 * Guards the cached, removed and saved attribute maps
	 */
	private Object mapLock = new Object();
		
	/**
	 * Loads the stored data immediately, so IOExceptions from the manager surface here. A window
	 * of zero is allowed.
	 */
	protected DistributedAttributeStoreHandlerImpl(IDistributedAttributeStoreManager manager, String tenantId,  String consumerId, String clientId, String sessionId, long expirationWindowMsec) 
			throws IOException, IllegalArgumentException {
		
		if (manager == null){
			throw new IllegalArgumentException("AttributeStoreManager cannot be null");
		}
		if (null == tenantId) {
			throw new IllegalArgumentException("tenant ID cannot be null");
		}
		if (null == consumerId) {
			throw new IllegalArgumentException("Consumer ID cannot be null");
		}
		if (null == clientId) {
			throw new IllegalArgumentException("Client ID cannot be null");
		}
		if (expirationWindowMsec < 0){
			throw new IllegalArgumentException("Expiration window duration cannot be negative");
		}
		this.manager = manager;
		this.tenantId = tenantId;
		this.consumerId = consumerId;
		this.clientId = clientId;
		this.expirationWindowMsec = expirationWindowMsec;

		logger.debug("cstor", toString());
		
		// A null result means nothing is stored for this tenant, consumer and client.
		AttributeStoreGetResult oldData = manager.get(tenantId, consumerId, clientId);	      
		savedMap = null;
		nativeOldData = null;
		if (oldData != null){
			savedMap = oldData.attributeStore;
			nativeOldData = oldData.nativeStorage;
		} 
		logger.debug("cstor", "savedMap = "+savedMap);
		
		removedAttributes = new HashSet<String>();
		attributeCachedMap = new HashMap<String, AttributeData>();
		
		// if the session ID of saved data is null this means the handler is the cross session handler, which allows to save data in session too. Only for this case we can change session ID
		if (savedMap != null) {
			String storedSession = savedMap.getSessionID();
			// a cross session only handler cannot load saved session data
			if (sessionId == null && storedSession != null) {
				throw new IllegalArgumentException("The handler is cross session only, but the saved data contains session ID");
			}
			Map<String, AttributeData> sessionMap = savedMap.getSessionData();
			boolean hasSessionData = (MapUtils.isNotEmpty(sessionMap));
			// storedSession == null means the handler is the cross session handler, which allows to save data in session too. Only for this case we can change session ID
			if (storedSession == null && hasSessionData) {
				logger.debug("const", "StoredSession = "+ storedSession+", but sessionMap = "+ sessionMap);
			}
			// the current session is taken from the saved data
			if (sessionId == DistributedAttributeStoreFactory.CURRENT_SESSION) {
				this.sessionId = storedSession;
			} else {
				this.sessionId = sessionId;
			}
			// the saved session differs from the requested one, so its data is treated as expired
			if (this.sessionId != null && !this.sessionId.equals(storedSession)) {		
				logger.debug("cstor", "session was reseted");
				if (hasSessionData) {
					if (expiredAttributes == null) {
						expiredAttributes = new HashMap<String, AttributeData>();
					}
					expiredAttributes.putAll(sessionMap);
					savedMap.resetSessionData(sessionId);
				}
			}
			
			// Expiry is tested against now plus the window. For example, with now = 10000 and a
			// window of 2000, the test uses 12000.
			long currentTime = getCurrentTimeWithExpirationWindow();
			// this call checks the map cross session map and detects all expired attributes
			mapProcessing(savedMap.getCrossSessionData(), currentTime);
			// this call checks the map session map and detects all expired attributes
			if (sessionId != null) {	
				mapProcessing(savedMap.getSessionData(), currentTime);
			}
			// expose the expired attributes read-only
			if (MapUtils.isNotEmpty(expiredAttributes)) {
				// mapProcessing runs only in the constructor, so the map receives no later
				// additions.
				expiredAttributes = MapUtils.unmodifiableMap(expiredAttributes);
			}
		} else {
			// no saved data, so there is no current session to take over
			if (sessionId == DistributedAttributeStoreFactory.CURRENT_SESSION){
				this.sessionId = null;
			} else {
				this.sessionId = sessionId;
			}
		}
		// Ensures getExpiredAttributes never returns null.
		if (expiredAttributes == null) {
			expiredAttributes = Collections.emptyMap();
		}
	}

	/* (non-Javadoc)
	 * @see com.ralsalor.core.attrstore.IDistributedAttributeStoreHandler#get(java.lang.String)
	 */
	@Override
	public AttributeData get(String attribute) throws IOException, SessionDoesNotExistException {

		String MN = "get";
		checkAttributeNotNull(attribute);
		checkSessionExists();
		
		AttributeData attributeData = null;
		// guards data visibility for the consumer
		synchronized (mapLock) {
			// The removed mark hides only the saved value; a pending set made after removal still counts.
			if (removedAttributes.contains(attribute)) {
				attributeData = attributeCachedMap.get(attribute);

			} else {
				// first check the cachedMap, then the saved map
				attributeData =  attributeCachedMap.get(attribute);
				// A miss in pending sets falls back to saved data, session map before cross
				// session map.
				if (attributeData == null){
					attributeData = getSavedAttribute(attribute);
				}
			}
		}
		logger.debug(MN, "return " +attributeData);
		return attributeData;
	}
	
	/* (non-Javadoc)
	 * @see com.ralsalor.core.attrstore.IDistributedAttributeStoreHandler#getAll()
	 */
	@Override
	public Map<String, AttributeData> getAll() throws IOException, SessionDoesNotExistException  {
		checkSessionExists();
		String MN = "getAll";
		Map<String, AttributeData> tmpMap;
		Map<String, AttributeData> retVal = new HashMap<String, AttributeData>();
		// guards data visibility for the consumer
		synchronized(mapLock) {
			// first add to retVal all attributes in the session and cross session maps, then remove the marked and add all from the updated map as follows
			if (savedMap != null) {
				tmpMap = savedMap.getCrossSessionData();
				if (tmpMap != null){
					retVal.putAll(tmpMap);
				}
				tmpMap = savedMap.getSessionData();
				if (tmpMap != null){
					retVal.putAll(tmpMap);
				}
			}
			// remove marked attributes
			for (String key : removedAttributes) {
				retVal.remove(key);
			}
			if (!attributeCachedMap.isEmpty()){
				long currentTime = getCurrentTimeWithExpirationWindow();
				Iterator<Map.Entry<String, AttributeData>> it = attributeCachedMap.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, AttributeData> entry = it.next();
					String key = entry.getKey();
					AttributeData data = entry.getValue();
					// this check detects the expired data from the attributeCacheMap because it has priority over attributes from the savedMap 
					if (data.isExpired(currentTime)){
						it.remove();
						removedAttributes.add(key);
					} else {
						retVal.put(key, data);
					}
				}
			}
			return retVal;
		}
	}
	
	
	/*
	 * Removes the expired attributes from the given map and records them in expiredAttributes.
	 */
	private void mapProcessing(Map<String, AttributeData> inMap, long currentTime){
		String MN = "mapProcessing";
		if (inMap != null){
			Iterator<Map.Entry<String, AttributeData>> it = inMap.entrySet().iterator();
			Map.Entry<String, AttributeData> entry;	
			AttributeData data;
			String key;
			while (it.hasNext()) {
				entry = it.next();
				data = entry.getValue();
				key = entry.getKey();
				if (data.isExpired(currentTime)){
					logger.debug(MN, "data with "+key+" is expired");
					// Removes through the iterator, which edits the savedMap maps themselves.
					it.remove();
					if (expiredAttributes == null) {
						expiredAttributes = new HashMap<String, AttributeData>();
					}
					// because only the attribute and the data are necessary in the case of data expiration 
					expiredAttributes.put(key, data);
				} 
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ralsalor.core.attrstore.IDistributedAttributeStoreHandler#set(java.lang.String, com.ralsalor.core.attrstore.AttributeData)
	 */
	@Override
	public AttributeData set(String attribute, AttributeData attributeData) throws IOException, SessionDoesNotExistException {
		return set(attribute, attributeData, false);
	}
	
	/**
	 * With forceCommit the commit runs while mapLock is still held. The monitor is reentrant, so
	 * commit can lock it again.
	 */
	protected AttributeData set(String attribute, AttributeData attributeData, boolean forceCommit) throws IOException, SessionDoesNotExistException {
		String MN = "set";
		logger.debug(MN, "attribute = "+ attribute +" attributeData = "+attributeData+" forceCommit = "+forceCommit);
		// first steps are the same as in the delete(String attribute)		
		checkAttributeNotNull(attribute);
		// A cross session handler only accepts data kept across sessions. A null value falls
		// through to delete instead.
		if (sessionId == null && attributeData != null && !attributeData.isKeepAcrossSessions()) {
			throw new SessionDoesNotExistException("Set session data into a cross session only handler");
		}
		checkSessionExists();
		
		AttributeData retVal;
		// keeps the maps consistent
		synchronized (mapLock) {
			// Null data, or data with a null payload, means delete.
			if  (attributeData != null && attributeData.getData() != null)         {			
				AttributeData savedAttribute = getSavedAttribute(attribute);
				// Setting the saved value again discards the pending change, so commit has nothing
				// to write for this key.
				if (attributeData.equals(savedAttribute)) {
					// remove attribute from the updated map and from removedAttributes
					attributeCachedMap.remove(attribute);
					removedAttributes.remove(attribute);
					retVal = savedAttribute;
				} else {
					// Returns the previous pending value, which is null when only a saved value
					// existed.
					retVal = attributeCachedMap.put(attribute, attributeData);
				}
			} else {
				logger.debug(MN, "attribute = "+ attribute + " the value is null, the attribute will be deleted");
				// Reenters mapLock, which is allowed because Java monitors are reentrant.
				retVal = delete(attribute);
			}
			if (forceCommit) {
				commit();
			}
		}
		logger.debug(MN, "the old (returned) value is "+retVal);
		return retVal;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ralsalor.core.attrstore.IDistributedAttributeStoreHandler#delete(java.lang.String)
	 */
	@Override
	public AttributeData delete(String attribute) throws IOException, SessionDoesNotExistException {
		checkAttributeNotNull(attribute);
		checkSessionExists();
		
		AttributeData oldValue= null;
		AttributeData savedValue= null;
		synchronized (mapLock) {
			// data may be in both maps
			oldValue =  attributeCachedMap.remove(attribute);
			savedValue =  getSavedAttribute(attribute);
			if (savedValue != null) {
				// a cross session only handler cannot remove saved session data
				if (sessionId == null && !savedValue.isKeepAcrossSessions()) {
					throw new SessionDoesNotExistException("Update session data into a cross session only handler");
				}
				// Only saved attributes need a removal mark. A pending-only value is gone once
				// removed from the cache.
				removedAttributes.add(attribute);
			} 
			// if oldvalue is not updated value it is from the savedMap
			if (oldValue == null){
				oldValue = savedValue;
			}
		}
		logger.debug("delete", "The "+ attribute + " attribute was deleted, its value was "+oldValue);
		return oldValue;  
	}	

	/*
	 * (non-Javadoc)
	 * @see com.ralsalor.core.attrstore.IDistributedAttributeStoreHandler#deleteAll()
	 */
	@Override
	public void deleteAll() throws IOException, SessionDoesNotExistException {
		Map<String, AttributeData> tmpMap;
		checkSessionExists();
			synchronized (mapLock) {
				attributeCachedMap.clear();
				removedAttributes.clear();
				
				// every attribute of the saved maps is marked as removed
				if (savedMap != null) {
					tmpMap = savedMap.getCrossSessionData();
					if (tmpMap != null){
						removedAttributes.addAll(tmpMap.keySet());
					}
					if (sessionId != null) {	
						tmpMap = savedMap.getSessionData();
						if (tmpMap != null){
							removedAttributes.addAll(tmpMap.keySet());
						}
					}
				}
			}
		logger.debug("deleteAll", "All attributes were deleted");
	}
	
	
	/**
	 * Creates an AttributeStore instance with the data currently loaded in this handler, and sets it to the store
	 * for the given tenant, consumer and client.
	 * The store is updated only if the data has been changed
	 * @return true if the commit was performed.
	 * @throws IOException
	 * @throws SessionDoesNotExistException
	 */
	@Override
	public boolean commit() throws IOException, SessionDoesNotExistException {
		String MN = "commit";
		logger.entering(MN);

		// Becomes null below when no session data remains to be written.
		String savedSessionID = sessionId; 
		Map<String, AttributeData> crossSessionMap =null;
		Map<String, AttributeData> sessionMap =null;
			
		synchronized (mapLock) {
			// first check is it update the data or not. If it is not update - do nothing
			if (removedAttributes.isEmpty() && attributeCachedMap.isEmpty() && MapUtils.isEmpty(expiredAttributes)) {
				logger.debug(MN, "nothing was updated");
				return false;
			}
			long currentTime = getCurrentTimeWithExpirationWindow();	

			// The new store starts from the unexpired saved data.
			if (savedMap != null) {
				Map<String, AttributeData> tmpMap = savedMap.getCrossSessionData();
				if (tmpMap != null){
					for (Map.Entry<String, AttributeData> attributeEntry : tmpMap.entrySet()){
						AttributeData data = attributeEntry.getValue();
						String key = attributeEntry.getKey();
						if (data.isExpired(currentTime)){
							logger.debug(MN, "data with "+key+" is expired, the attribute is not commited");
						} else {
							if (crossSessionMap == null) {
								crossSessionMap = new HashMap<String, AttributeData>();
							}
							crossSessionMap.put(key, data);
						}
					}
				}
				// A cross session handler never writes a session map.
				if (sessionId != null) {
					tmpMap = savedMap.getSessionData();
					if (tmpMap != null){
						for (Map.Entry<String, AttributeData> attributeEntry : tmpMap.entrySet()){
							AttributeData data = attributeEntry.getValue();
							String key = attributeEntry.getKey();
							if (data.isExpired(currentTime)){
								logger.debug(MN, "data with "+key+" is expired, the attribute is not commited");
							} else {
								if (sessionMap == null) {
									sessionMap = new HashMap<String, AttributeData>();
								}
								sessionMap.put(key, data);
							}
						}
					}
				}				
			}
			// Remove the attributes marked for removal
			for (String key : removedAttributes) {
				// The both statements for the both possible maps are required because we do not know where the attribute located.
				if (crossSessionMap != null) {
					crossSessionMap.remove(key);
				}
				if (sessionMap != null) {
					sessionMap.remove(key);
				}
			}
			// drop expired cross session attributes
			if (crossSessionMap != null) {
				for (Map.Entry<String, AttributeData> attributeEntry : crossSessionMap.entrySet()){
					AttributeData data = attributeEntry.getValue();
					String key = attributeEntry.getKey();
					if (data.isExpired(currentTime)){
						logger.debug(MN, "data with "+key+" is expired, the attribute is not commited");
						crossSessionMap.remove(key);
					}
				}			
			}
			// Each attribute ends up in exactly one map. Changing keepAcrossSessions moves it to
			// the other map.
			for (Map.Entry<String, AttributeData> attributeEntry : attributeCachedMap.entrySet()){
				AttributeData data = attributeEntry.getValue();
				String key = attributeEntry.getKey();
				if (data.isExpired(currentTime)){
					logger.debug(MN, "data with "+key+" is expired, the attribute is not commited");
				} else {
					if (data.isKeepAcrossSessions()) {
						logger.debug(MN, "Add "+key+" to the cross session map "+data);
						if (crossSessionMap == null) {
							crossSessionMap = new HashMap<String, AttributeData>();
						}
						crossSessionMap.put(key, data);
						// remove from session map in case it was there
						if (sessionMap != null) {
							sessionMap.remove(key);
						}
					} else {
						logger.debug(MN, "Add "+key+" to the session map "+data);
						if (sessionMap == null) {
							sessionMap = new HashMap<String, AttributeData>();
						}
						sessionMap.put(key, data);
						// remove from cross session map in case it was there
						if (crossSessionMap != null) {
							crossSessionMap.remove(key);
						}
					}
				}
			}
			// An empty session map is stored as null together with a null session ID.
			if (sessionMap != null && sessionMap.isEmpty()){
				sessionMap =null;
				savedSessionID = null; 
			}
			if (crossSessionMap != null && crossSessionMap.isEmpty()) {
				crossSessionMap = null;
			}
			
			logger.debug(MN, "savedSessionID = "+ savedSessionID+" sessionMap = "+ sessionMap+" crossSessionMap = "+crossSessionMap);

			AttributeStore newStoredata = null;
			// if both maps are empty there is no sense to create a new AttributeStore
			if (sessionMap != null || crossSessionMap != null) {
				newStoredata =  new AttributeStore(savedSessionID, sessionMap, crossSessionMap);
			}

			// nativeOldData lets the manager compare against the data read when this handler was
			// created.
			manager.set(tenantId, consumerId, clientId, newStoredata, nativeOldData);
			// if set throws, the handler's state stays unchanged
			savedMap = newStoredata;
			removedAttributes.clear();
			attributeCachedMap.clear();
			
			logger.debug(MN, "the "+ newStoredata +" data was set");
			return true;
		}	
	}                                                                       
	
	/**
	 * @see IDistributedAttributeStoreHandler#getExpiredAttributes()
	 */
	@Override
	public Map<String, AttributeData> getExpiredAttributes() {
		// unmodifiable collection 
		return expiredAttributes;
	}
	
	/**
	 * 	@see IDistributedAttributeStoreHandler#getTenantId()
	 */
	@Override
	public String getTenantId() {
		return tenantId;
	}

	/**
	 * @see IDistributedAttributeStoreHandler#getClientId()
	 */
	@Override
	public String getClientId() {
		return clientId;
	}

	/**
	 * @see IDistributedAttributeStoreHandler#getSessionId()
	 */
	@Override
	public String getSessionId() {
		return sessionId;
	}
	
	/**
	 * @see IDistributedAttributeStoreHandler#getConsumerId()
	 */
	@Override
	public String getConsumerId() {
		return consumerId;
	}

	protected final void checkSessionExists() throws SessionDoesNotExistException{
		if (sessionDestroyed) {
			throw new SessionDoesNotExistException("Session "+ sessionId+" was destroyed");
		}
	}
	
	protected final void checkAttributeNotNull(String attribute) {
		if (null == attribute) {
			throw new IllegalArgumentException("Attribute name cannot be null");
		}
	}
	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("DistributedAttributeStoreHandlerImpl [");
		sb.append(" tenant ID = ").append(tenantId);
		sb.append(" client ID = ").append(clientId);
		sb.append(" consumer ID = ").append(consumerId);
		sb.append(" session ID = ").append(sessionId);
		sb.append("]");
		return sb.toString();
	}

	/*
	 * Returns the saved attribute, looking in the session data first and then in the cross session data.
	 */
	private AttributeData getSavedAttribute(String attribute){
		if (attribute == null){
			return null;
		}
		if (savedMap == null) {
			return null;
		}
		AttributeData attrData = null;
		Map<String, AttributeData> tmpMap;
		// Session data shadows cross session data with the same name.
		if (sessionId != null) {
			tmpMap = savedMap.getSessionData();
			if (tmpMap != null){
				attrData = tmpMap.get(attribute);
				if (attrData != null){
					return attrData;
				}
			}
		}
		tmpMap = savedMap.getCrossSessionData();
		if (tmpMap != null) {
			attrData = tmpMap.get(attribute);
		}
		return attrData;
	}
	
	/**
	 * Example: with a window of 30000 ms, an attribute expiring within 30 s of now already counts
	 * as expired.
	 */
	private long getCurrentTimeWithExpirationWindow(){
		long currentTime = System.currentTimeMillis();
		return (currentTime + expirationWindowMsec);
	}

}
