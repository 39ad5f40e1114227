/*
 * Stores, reads and updates Device rows through named JPA queries run on the JpaTemplate inherited
 * from JpaDaoSupport, and callers obtain it as a Spring bean through getInstance. Whole-entity
 * writes (store, delete) and the bulk decommission and delete run inside
 * RssBrokerUtils.doInTransaction with REQUIRED propagation, while single-field updates run their
 * named update straight in a JpaTemplate callback. Search methods lowercase their input and, for
 * partial matches, wrap it in % wildcards. The paged queries share one rule: rows start at offset,
 * and a limit of zero or less puts no cap on the count. getCount and getStringsList hold the
 * wildcard and paging logic shared by the count and name-list methods.
 */
package com.ralsalor.gadgets.bean;

import com.ralsalor.common.type.DeviceStatus;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;
import com.ralsalor.server.database.api.JpaDaoHelper;

import java.security.PrivilegedAction;
import java.sql.Timestamp;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.springframework.orm.jpa.JpaCallback;
import org.springframework.orm.jpa.support.JpaDaoSupport;

public class DeviceDAO extends JpaDaoSupport {
	/**
	 * Must equal the bean name registered in the bean factory, since getInstance looks the DAO up
	 * by this name and casts the result.
	 */
	public static final String BEAN_ID = "deviceDAO";

	public static DeviceDAO getInstance() {
		return (DeviceDAO) RssBrokerUtils.getBeanFactory().getBean(BEAN_ID);
	}

	/**
	 * Maps the row count to an outcome: zero rows gives null, one gives that device, and two or
	 * more throw IllegalStateException with the count and id in the message.
	 */
	public Device getDevice(String deviceId) {
		
		List<Device> devs = JpaDaoHelper.executeQuery(getJpaTemplate(), "Device.getByDeviceId", deviceId);
		if (devs.isEmpty()) {
			return null;
		}

		if (devs.size() == 1) {
			return devs.get(0);
		} 
		
		throw new IllegalStateException("Found " + devs.size() + " devices with deviceId '"+deviceId+"'");
	}

	public void store(final Device device) {
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Void>() {
			
			public Void run() {
				getJpaTemplate().persist(device);
				return null;
			}
		});
	}
	
	/**
	 * Positional parameters must follow the order in Device.updateDevice: status value as 1,
	 * timestamp as 2, deviceId as 3. Unlike store, this opens no transaction itself, so the caller
	 * must supply one for executeUpdate.
	 */
	public void update(final String deviceId, final DeviceStatus status, final Timestamp lastAccessedTimestamp){
		getJpaTemplate().execute(new JpaCallback() {
			@Override
			public Object doInJpa(EntityManager em) throws PersistenceException {
				Query query = em.createNamedQuery("Device.updateDevice");
				// Binds the status's value field, not the enum itself; a null status throws
				// NullPointerException here.
				query.setParameter(1, status.value);
				query.setParameter(2, lastAccessedTimestamp);
				query.setParameter(3, deviceId);
				query.executeUpdate();
				return null;
			}
		});
	}
	
	/**
	 * Method to update last access time stamp of the given device 
	 * @param deviceId
	 * @param lastAccessedTimestamp
	 */
	public void update(final String deviceId, final Timestamp lastAccessedTimestamp){
		getJpaTemplate().execute(new JpaCallback() {
			@Override
			public Object doInJpa(EntityManager em) throws PersistenceException {
				Query query = em.createNamedQuery("Device.updateLastAccessedTime");
				query.setParameter(1, lastAccessedTimestamp);
				query.setParameter(2, deviceId);
				query.executeUpdate();
				return null;
			}
		});
	}

	public void delete(final Device device) {
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Void>() {
			
			public Void run() {
				getJpaTemplate().remove(device);
				return null;
			}
		});
	}
	
	/**
	 * The search string is wrapped in % wildcards by getCount, so "Ab" is sent as "%ab%" and a
	 * null or empty string as "%".
	 */
	public int getDistinctUIDCountByUIDSearch(String uid){
		 return getCount(uid, "Device.getDistinctUIDCountByUIDSearch");
	}
	

	public long getActiveDevicesCount() {
		return getDeviceCount("Device.getActiveDevicesCount");
	}

	public long getDecommissionedDevicesCount() {
		return getDeviceCount("Device.getDecommissionedDevicesCount");
	}

	/**
	 * Runs the named query LicenseTerms.getLastReportTime and casts the single result to
	 * Timestamp; getSingleResult throws if the query yields no row or several rows.
	 */
	public Timestamp getLastReportEntryTime() {
		return (Timestamp) getJpaTemplate().execute(new JpaCallback() {
			@Override 
			public Object doInJpa(EntityManager em) throws PersistenceException {
				Query query = em.createNamedQuery("LicenseTerms.getLastReportTime");
				return query.getSingleResult();
			}
		});
	}

	/**
	 * Runs as one bulk statement, so matching rows change in the database without loading Device
	 * entities.
	 */
	public void decommissionDevices(final Timestamp timestamp) {
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Void>() {
			
			public Void run() {
				JpaDaoHelper.bulkUpdate(getJpaTemplate(), "Device.decommissionDevices", timestamp);
				return null;
			}
		});
	}

	public List<Device> getLastAccessedDevices(final Timestamp timestamp) {
		return (List<Device>) getJpaTemplate().execute(new JpaCallback() {
			@Override 
			public Object doInJpa(EntityManager em) throws PersistenceException {
				Query query = em.createNamedQuery("Device.getDevicesLastAccessed");
				query.setParameter(1, timestamp);
				return query.getResultList();
			}
		});
	}

	public void deleteLastAccessedDevices(final Timestamp timestamp) {
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Void>() {
			
			public Void run() {
				JpaDaoHelper.bulkUpdate(getJpaTemplate(), "Device.deleteDevicesLastAccessed", timestamp);
				return null;
			}
		});
	}
	
	/**
	 * With offset 20 and limit 10 this returns the 21st to 30th rows; with limit 0 it returns
	 * every row from the 21st on.
	 */
	public List<Device> getAllDevices(final int offset, final int limit){
		return (List<Device>) getJpaTemplate().execute(new JpaCallback() {
			
			@Override
			public Object doInJpa(EntityManager em) throws PersistenceException {
				Query query = em.createNamedQuery("Device.getAllDevices");
				query.setFirstResult(offset); 
				if(limit > 0){
					query.setMaxResults(limit);    
				} 
				return query.getResultList();
			}
		});
	}

	/**
	 * Takes the first row of the count query and narrows the Long to int, so counts above
	 * Integer.MAX_VALUE do not survive the conversion.
	 */
	public int getDeviceCountAllDevices(){
		List<Long> counts = JpaDaoHelper.executeQuery(getJpaTemplate(), "Device.getCountAllDevices");
		return counts.get(0).intValue();
	}

	/**
	 * Rejects a null or empty query, then lowercases it and wraps it as "%term%", so "Phone"
	 * becomes "%phone%" before the named query runs.
	 */
	public List<Device> getDevicesByFriendlyNameAndUID(final String query, final int offset, final int limit) {
		if(query == null || query.isEmpty()){
			throw new RuntimeException("query parameter must be specified");
		}
		final String searchQuery = "%" + query.toLowerCase() + "%";
		
		return (List<Device>) getJpaTemplate().execute(new JpaCallback() {
			
			@Override
			public Object doInJpa(EntityManager em) throws PersistenceException {
				// This local Query shadows the method's String parameter named query; the search
				// text reaches the query only through searchQuery.
				Query query = em.createNamedQuery("Device.getDevicesByFriendlyNameAndUID");
				query.setParameter(1, searchQuery);
				query.setFirstResult(offset); 
				if(limit > 0){
					query.setMaxResults(limit);    
				} 
				return query.getResultList();
			}
		});
	}

	
	public int getDevicesByFriendlyNameAndUIDCount(String query){
		if(query == null || query.isEmpty()){
			throw new RuntimeException("query parameter must be specified");
		}
		final String searchQuery = "%" + query.toLowerCase() + "%";
		
		// The callback returns an Integer, so the cast holds; an empty result list yields 0 rather
		// than an exception.
		return (Integer) getJpaTemplate().execute(new JpaCallback() {
			@Override 
			public Object doInJpa(EntityManager em) throws PersistenceException {
				Query query = em.createNamedQuery("Device.getDevicesByFriendlyNameAndUIDCount");
				query.setParameter(1, searchQuery);
				List<Long> result = query.getResultList();
				if(result.size() > 0){
					return result.get(0).intValue();
				}
				return 0;
			}
		});
		
	}
	public List<String> getUIDs(final int offset, final int limit, String uid){
		return getStringsList( offset,  limit, uid, "Device.getUIDsByUIDSearch");
	}
	
	/**
	 * The uid is lowercased but gets no wildcards, unlike getDevicesByPartialMatchingUID, so the
	 * named query receives the bare value.
	 */
	public List<Device> getDevices(final int offset, final int limit, String uid) {
		if(uid == null || uid.isEmpty()){
			throw new RuntimeException("uid parameter must be specified");
		}
		final String uidQuery = uid.toLowerCase();
		
		return (List<Device>) getJpaTemplate().execute(new JpaCallback() {
			
			@Override
			public Object doInJpa(EntityManager em) throws PersistenceException {
				Query query = em.createNamedQuery("Device.getByUIDMatch");
				query.setParameter(1, uidQuery);
				query.setFirstResult(offset); 
				if(limit > 0){
					query.setMaxResults(limit);    
				} 
				return query.getResultList();
			}
		});
	}

	/**
	 * There is no null check: a null enviroment throws NullPointerException from toLowerCase
	 * before any query runs.
	 */
	public List<String> getModelsForEnviroment(String enviroment){
		final String envQuery = enviroment.toLowerCase();
		
		return (List<String>) getJpaTemplate().execute(new JpaCallback() {

			@Override
			public Object doInJpa(EntityManager em) throws PersistenceException {
				Query query = em.createNamedQuery("Device.getDeviceModels");
				query.setParameter(1, envQuery);
				return query.getResultList();
			}
		});
	}
	
	public List<String> getOSListForEnvironment(String enviroment){
        final String envQuery = enviroment.toLowerCase();
        
        return (List<String>) getJpaTemplate().execute(new JpaCallback() {

            @Override
            public Object doInJpa(EntityManager em) throws PersistenceException {
                Query query = em.createNamedQuery("Device.getDeviceOS");
                query.setParameter(1, envQuery);
                return query.getResultList();
            }
        });
    }

	/**
	 * Same shape as getDevicesByFriendlyNameAndUID: rejects null or empty input and sends "%uid%"
	 * in lowercase, with shared paging.
	 */
	public List<Device> getDevicesByPartialMatchingUID(final int offset, final int limit, final String uid){
		if(uid == null || uid.isEmpty()){
			throw new RuntimeException("uid parameter must be specified");
		}	
		final String searchQuery = "%" + uid.toLowerCase() + "%";
		
		return (List<Device>) getJpaTemplate().execute(new JpaCallback() {
			
			@Override
			public Object doInJpa(EntityManager em) throws PersistenceException {
				Query query = em.createNamedQuery("Device.getDevicesMatchingUserID");
				query.setParameter(1, searchQuery);
				query.setFirstResult(offset); 
				if(limit > 0){
					query.setMaxResults(limit);    
				} 
				return query.getResultList();
			}
		});
	}
	

	public List<Device> getDevicesByFriendlyName(final int offset, final int limit, final String friendlyName) {
		
		if(friendlyName == null|| friendlyName.isEmpty()){
			throw new RuntimeException("uid parameter must be specified");
		}	
		final String nameQuery = friendlyName.toLowerCase();
		
		return (List<Device>) getJpaTemplate().execute(new JpaCallback() {
			
			@Override
			public Object doInJpa(EntityManager em) throws PersistenceException {
				Query query = em.createNamedQuery("Device.getByFriendlyNameMatch");
				query.setParameter(1, nameQuery);
				query.setFirstResult(offset); 
				if(limit > 0){
					query.setMaxResults(limit);     
				} 
				return query.getResultList();
			}
		});
	}

	/**
	 * Lowercases the uid without wildcards, matching the input that getDevices sends, and narrows
	 * the first count row from Long to int.
	 */
	public int getDeviceCountByUIDMatch(String uid) {
		if(uid == null || uid.isEmpty()){
			throw new RuntimeException("uid parameter must be specified");
		}	
		final String uidQuery = uid.toLowerCase();

		List<Long> counts = JpaDaoHelper.executeQuery(getJpaTemplate(), "Device.getCountByUIDMatch", uidQuery);
		return counts.get(0).intValue();
	}

	/**
	 * Executes the named query and casts its single result to Long, so the query must return
	 * exactly one numeric row; the name is final so the callback can read it.
	 */
	private long getDeviceCount(final String query) {
		return (Long) getJpaTemplate().execute(new JpaCallback() {
			@Override
			public Object doInJpa(EntityManager em) throws PersistenceException {
				Query query2 = em.createNamedQuery(query);
				return query2.getSingleResult();
			}
		});
	}
	
	public int getDistinctFriendlyNameCountByFriendlyNameSearch(String name) {
		 return getCount(name, "Device.getDistrinctFriendlyNameCountByFriendlyNameSearch");
	}
	
	/**
	 * Null or empty input becomes "%", so the count covers every value the query's pattern can
	 * match; otherwise the input is lowercased and wrapped, "Ab" becoming "%ab%". The first row's
	 * Long is narrowed to int.
	 */
	private int getCount(String searchString,String query){
		 String searchQuery = null; 
		 if(searchString != null && ! searchString.equals("")){
			 searchQuery = "%" + searchString.toLowerCase() + "%";
		 } else {
			 searchQuery = "%";
		 }
		 List<Long> counts = JpaDaoHelper.executeQuery(getJpaTemplate(), query, searchQuery);
		 return counts.get(0).intValue();
	}
	
	public List<String> getFriendlyNames(final int offset, final int limit, String name) {
		return getStringsList(offset, limit, name, "Device.getFriendlyNamesByFriendlyNameSearch");
	}
	
	/**
	 * Builds the same pattern as getCount, then binds it as parameter 1 and applies offset and
	 * limit; queryFinal exists because the callback can only read final locals.
	 */
	private  List<String> getStringsList(final int offset, final int limit, final String searchString, final String query) {
		 String searchQuery = null; 
		 if(searchString != null && ! searchString.equals("")){
			 searchQuery = "%" + searchString.toLowerCase() + "%";
		 } else {
			 searchQuery = "%";
		 }
		final String queryFinal = searchQuery;
		return (List<String>) getJpaTemplate().execute(new JpaCallback() {
			@Override
			public Object doInJpa(EntityManager em) throws PersistenceException {
				Query queryObject = em.createNamedQuery(query);
				queryObject.setParameter(1, queryFinal);
				queryObject.setFirstResult(offset);
				if(limit > 0){
					queryObject.setMaxResults(limit); 
				}
				return queryObject.getResultList();
			}
		});
	}
	
	/**
	 * Positional parameters: userID as 1 and deviceID as 2, matching Device.updateUserID; like the
	 * other direct updates, it opens no transaction itself.
	 */
	public void updateUserID(final String deviceID, final String userID){
		getJpaTemplate().execute(new JpaCallback() {
			@Override 
			public Object doInJpa(EntityManager em) throws PersistenceException {
				Query query = em.createNamedQuery("Device.updateUserID");
				query.setParameter(1, userID);
				query.setParameter(2, deviceID);
				query.executeUpdate();
				return null;
			}
		});
	}
	
	public void updateFriendlyName(final String deviceID, final String friendlyName){
		getJpaTemplate().execute(new JpaCallback() {
			@Override 
			public Object doInJpa(EntityManager em) throws PersistenceException {
				Query query = em.createNamedQuery("Device.updateFriendlyName");
				query.setParameter(1, friendlyName);
				query.setParameter(2, deviceID);
				query.executeUpdate();
				return null;
			}
		});
	}
	
	/**
	 * Binds status.value as parameter 1 and deviceID as parameter 2; a null status throws
	 * NullPointerException.
	 */
	public void updateStatus(final String deviceID, final DeviceStatus status){
		getJpaTemplate().execute(new JpaCallback() {
			@Override 
			public Object doInJpa(EntityManager em) throws PersistenceException {
				Query query = em.createNamedQuery("Device.updateStatus");
				query.setParameter(1, status.value);
				query.setParameter(2, deviceID);
				query.executeUpdate();
				return null;
			}
		});
	}
	

}
