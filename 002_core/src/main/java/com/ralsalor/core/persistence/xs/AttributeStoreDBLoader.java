/*
 * An ObjectGrid Loader that stores attribute-store entries in a database table through JPA. Each
 * grid key is a hyphen-joined string that is split into tenant, consumer and client ids, which
 * form the entity's composite key. batchUpdate replays the transaction's pending changes as
 * persists, removes or merges in one JPA transaction, which commits after all changes apply or
 * rolls back at the first exception. get looks up each key and returns a JSON string for a row
 * that exists or KEY_NOT_FOUND for a missing one.
 */
package com.ralsalor.core.persistence.xs;

import com.ibm.json.java.JSONObject;
import com.ibm.websphere.objectgrid.BackingMap;
import com.ibm.websphere.objectgrid.Session;
import com.ibm.websphere.objectgrid.TxID;
import com.ibm.websphere.objectgrid.plugins.Loader;
import com.ibm.websphere.objectgrid.plugins.LoaderException;
import com.ibm.websphere.objectgrid.plugins.LogElement;
import com.ibm.websphere.objectgrid.plugins.LogSequence;
import com.ibm.websphere.objectgrid.plugins.OptimisticCollisionException;
import com.ralsalor.core.attrstore.db.AttributeStoreEntity;
import com.ralsalor.core.attrstore.db.AttributeStoreEntityId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.apache.commons.codec.binary.Base64;

public class AttributeStoreDBLoader implements Loader {

	private static final String CN = AttributeStoreDBLoader.class.getName();
	private static final Logger logger = Logger.getLogger(CN);

	/**
	 * Built once per loader instance from the system properties with no named persistence unit;
	 * every call creates and closes its own EntityManager from it.
	 */
	EntityManagerFactory factory = Persistence.createEntityManagerFactory(null , System.getProperties());
	
	@Override
	public void batchUpdate(TxID txid, LogSequence sequence) throws LoaderException, OptimisticCollisionException 
	{
		final String MN = "batchUpdate";
		logger.entering(CN, MN );
		
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		
		Iterator iter = sequence.getPendingChanges();
		try{
			for(; iter.hasNext(); ) 
			{
				LogElement logElement = (LogElement) iter.next();
				// Keys and current values are cast to String, so any other type throws
				// ClassCastException, which the catch turns into a rollback and a LoaderException.
				String key = (String) logElement.getKey();
				String value = (String) logElement.getCurrentValue();
				if (logger.isLoggable(Level.FINER))
					logger.logp(Level.FINER, CN, MN, "key: "+key +"  value: "+ value+" code: "+logElement.getType().getCode());

				// A key such as "t1-c1-x9" gives ["t1","c1","x9"]; a key with fewer than three
				// parts fails at the index lookups below.
				String[] Ids = convertToIds(key);	
				String tenandId = Ids[0];
				String consumerId = Ids[1];
				String clientId = Ids[2];
				// The row is read before the switch so that delete and upsert can tell whether it
				// already exists; the insert branch does not use it.
				AttributeStoreEntity ase = em.find(AttributeStoreEntity.class, new AttributeStoreEntityId(tenandId, consumerId, clientId));
				
				if (logger.isLoggable(Level.FINER))
					logger.logp(Level.FINER, CN, MN, "logElement.getType().getCode(): "+logElement.getType().getCode());
				// Any code not handled below is skipped, and the element leaves the database
				// unchanged.
				switch (logElement.getType().getCode()) {
				case 2: //Delete
					if (logger.isLoggable(Level.FINER))
						logger.logp(Level.FINER, CN, MN, "DELETE OPERATION");
					
					if (ase!=null) //If exists, then delete it
						em.remove(ase);
					break;
				
				case 0: //Insert
					if (logger.isLoggable(Level.FINER))
						logger.logp(Level.FINER, CN, MN, "INSERT OPERATION");
					
					/**
					* Create a new instance of AttributeStoreEntity with the new 
					* embedded ID, and set the serialized AttributeStore version value 
					**/
					em.persist(new AttributeStoreEntity(tenandId, consumerId, clientId, value));
					break;
				
				case 1: //Update
				case 9: //Upsert semantics.
					
					if (logger.isLoggable(Level.FINER))
						logger.logp(Level.FINER, CN, MN, "UPSERT OPERATION");
					
					if (ase == null){ //The entity doesn't exists, persist a new one.
						if (logger.isLoggable(Level.FINER))
							logger.logp(Level.FINER, CN, MN, "AttributeStoreEntity doesn't exists, persisting a new one.");
					
						em.persist(new AttributeStoreEntity(tenandId, consumerId, clientId, value));	
					}else{//The entity exists, merge the existing instance.
						if (logger.isLoggable(Level.FINER))
							logger.logp(Level.FINER, CN, MN, "AttributeStoreEntity exists, merging it.");
						
						// Merging a fresh instance copies its state onto the managed row with the
						// same composite id, so fields come from this constructor, not from the
						// row that was found.
						ase = new AttributeStoreEntity(tenandId, consumerId, clientId, value);
						em.merge(ase);						
					}
					
					break;
				default:
					break;
				}
			}
		}catch (Exception ex){
			// The EntityManager is closed before the exception is wrapped so that a failed batch
			// leaves no open manager behind.
			if (em.getTransaction().isActive())
				em.getTransaction().rollback();
			em.close();
			throw new LoaderException(ex);
		}
		em.getTransaction().commit();
		em.close();
		logger.exiting(CN, MN );
	}

	@Override
	public List get(TxID txid, List keyList, boolean forUpdate) throws LoaderException 
	{
		final String MN = "get";
		logger.entering(CN, MN );
		
		EntityManager em = factory.createEntityManager();		
		// The result holds one entry per key, in the order of keyList, whether or not the key was
		// found.
		List result = new ArrayList(keyList.size());		
		for (Object key : keyList) 
		{		
			try{
				String encodedKey = (String)key;
				if (logger.isLoggable(Level.FINER)){
					logger.logp(Level.FINER, CN, MN, "key = "+encodedKey);
				}
				
				String[] Ids = convertToIds(encodedKey);	
				String tenandId = Ids[0];
				String consumerId = Ids[1];
				String clientId = Ids[2];
				
				AttributeStoreEntity ase = em.find(AttributeStoreEntity.class, new AttributeStoreEntityId(tenandId, consumerId, clientId));				
				if (ase == null){
					if (logger.isLoggable(Level.FINER)){
						logger.logp(Level.FINER, CN, MN, key+" is missing.");
					}
					result.add(KEY_NOT_FOUND);
				}else{
					if (logger.isLoggable(Level.FINER)){
						logger.logp(Level.FINER, CN, MN, key+" found. AttributeStore "+ase.getSerializedAttributeStore());
					}
	
					result.add(buildAttrStoreJsonString(ase));
				}
			}catch (Exception ex){
				// One failing key aborts the whole lookup, and no partial result is returned.
				em.close();
				throw new LoaderException(ex);
			}
		}
		em.close();
		
		logger.exiting(CN, MN );
		return result;
	}

	/**
	 * Left empty, so the map is not preloaded and rows are read only through get.
	 */
	@Override
	public void preloadMap(Session session, BackingMap backingMap)	throws LoaderException {
	}

	private String[] convertToIds(String compositeKey){
		// String.split takes a regex and drops trailing empty strings, so "a-b-" yields only two
		// parts.
		return compositeKey.split("-");
	}
	
	private String buildAttrStoreJsonString(AttributeStoreEntity ase) throws IOException{
		final String MN = "buildAttrStoreJsonString";
		
		logger.entering(CN, MN, ase.getSerializedAttributeStore());
		
		JSONObject json = new JSONObject();
		// The stored bytes are Base64-encoded so that binary data can sit in a JSON string beside
		// the expiration and platform-version fields.
		json.put("AttributeStore", Base64.encodeBase64String(ase.getSerializedAttributeStore()));
		json.put("expiration", ase.getExpiration());
		json.put("wl-version", ase.getWlPlatformVersion());

		logger.exiting(CN, MN);
		
		return json.toString();
	}

}
