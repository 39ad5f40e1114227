/*
 * Implements the device persistence operations on JPA, where every method goes through the JPA
 * template inherited from JpaDaoSupport, either directly or through JpaDaoHelper, and runs a named
 * query or an entity-manager call. Reads hand back entities, strings or counts as the named
 * queries produce them. Store, delete and the two bulk operations run inside a transaction opened
 * through RssBrokerUtils, while the single-device updates execute named update statements in a
 * template callback. The two search methods share one paging scheme: the bookmark is a row offset
 * written as a decimal string, null means the first page, and an empty string means the end has
 * been passed.
 */
package com.ralsalor.gadgets.bean.dao;

import com.ralsalor.common.type.DeviceStatus;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;
import com.ralsalor.gadgets.bean.Device;
import com.ralsalor.gadgets.bean.Device.DeviceSearchResult;
import com.ralsalor.server.database.api.JpaDaoHelper;

import java.security.PrivilegedAction;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.springframework.orm.jpa.JpaCallback;
import org.springframework.orm.jpa.support.JpaDaoSupport;

public class DeviceDAOJpa extends JpaDaoSupport implements IDeviceDAO {
    /**
     * Bean identifier exposed as a constant so configuration and lookups can refer to this
     * implementation by name.
     */
    public static final String BEAN_ID = "deviceDAOJpa";

    @Override
    public Device getDevice(String deviceId) {
        // The device id is the only positional parameter; the whole list is inspected rather than
        // asking for a single result, so zero matches can map to null.
        List<Device> found = JpaDaoHelper.executeQuery(getJpaTemplate(), "Device.getByDeviceId", deviceId);

        // ensure that at most one device is found
        if (found.isEmpty()) {
            return null;
        }
        else if (found.size() == 1) {
            return found.get(0);
        }
        else {
            // Several rows with the same device id are treated as an illegal state instead of
            // picking one of them.
            throw new IllegalStateException("Found " + found.size() + " devices with deviceId '" + deviceId + "'");
        }
    }

    @Override
    public void store(final Device device) {
        // Validation is called before the transaction is opened, and persist is only reached after
        // it returns.
        device.validate();
        // persist runs inside a transaction with REQUIRED propagation, opened by RssBrokerUtils
        // around this privileged action.
        RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Void>() {
            @Override
            public Void run() {
                getJpaTemplate().persist(device);
                return null;
            }
        });
    }

    @Override
    public void update(final String deviceId, final DeviceStatus status, final Timestamp lastAccessedTimestamp) {
        // The callback runs the statement on the entity manager the template supplies; its null
        // return carries no meaning.
        getJpaTemplate().execute(new JpaCallback() {
            
            @Override
            public Object doInJpa(EntityManager em) throws PersistenceException {
                Query queryObject = em.createNamedQuery("Device.updateDevice");
                // status is dereferenced for its numeric value, so this overload needs a non-null
                // status; the order 1 status, 2 last-accessed time, 3 device id must match the
                // placeholders of Device.updateDevice.
                queryObject.setParameter(1, status.value);
                queryObject.setParameter(2, lastAccessedTimestamp);
                queryObject.setParameter(3, deviceId);
                queryObject.executeUpdate();
                return null;
            }
        });
    }

    @Override
    public void update(final String deviceId, final Timestamp lastAccessedTimestamp) {
        getJpaTemplate().execute(new JpaCallback() {
            
            @Override
            public Object doInJpa(EntityManager em) throws PersistenceException {
                // Parameter 1 is the new timestamp and parameter 2 the device id, in the order the
                // named query Device.updateLastAccessedTime binds them.
                Query queryObject = em.createNamedQuery("Device.updateLastAccessedTime");
                queryObject.setParameter(1, lastAccessedTimestamp);
                queryObject.setParameter(2, deviceId);
                queryObject.executeUpdate();
                return null;
            }
        });
    }

    @Override
    public void delete(final Device device) {
        // remove entity
        RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Void>() {
            @Override
            public Void run() {
                // remove operates on the entity passed in, inside the same transaction wrapper
                // that store uses.
                getJpaTemplate().remove(device);
                return null;
            }
        });
    }

    @Override
    public long getActiveDevicesCount() {
        // Both counts share getDeviceCount and differ only in the named query that defines which
        // devices are counted.
        return getDeviceCount("Device.getActiveDevicesCount");
    }

    @Override
    public long getDecommissionedDevicesCount() {
        return getDeviceCount("Device.getDecommissionedDevicesCount");
    }

    @Override
    public void decommissionDevices(final Timestamp timestamp) {
        RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Void>() {
            @Override
            public Void run() {
                // The timestamp is the only parameter of the bulk statement; which rows change,
                // and to what, is decided by the named query Device.decommissionDevices.
                JpaDaoHelper.bulkUpdate(getJpaTemplate(), "Device.decommissionDevices", timestamp);
                return null;
            }
        });
    }

    @Override
    public List<Device> getLastAccessedDevices(final Timestamp timestamp) {
        return getJpaTemplate().execute(new JpaCallback<List<Device>>() {
            
            @SuppressWarnings("unchecked")
            @Override
            public List<Device> doInJpa(EntityManager em) throws PersistenceException {
                // JPA returns an empty list rather than null when no row matches the timestamp.
                Query queryObject = em.createNamedQuery("Device.getDevicesLastAccessed");
                queryObject.setParameter(1, timestamp);
                return queryObject.getResultList();
            }
        });
    }

    @Override
    public void deleteLastAccessedDevices(final Timestamp timestamp) {
        RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Void>() {
            @Override
            public Void run() {
                // Rows are removed by one bulk statement through the same helper as
                // decommissioning, not one entity at a time.
                JpaDaoHelper.bulkUpdate(getJpaTemplate(), "Device.deleteDevicesLastAccessed", timestamp);
                return null;
            }
        });
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public DeviceSearchResult getAllDevices(String bookmark, int limit){
        // Check if we are trying to get more pages after we have arrived to the end
        if ((bookmark != null) && (bookmark.isEmpty())){
            // An empty bookmark is the end marker handed out as nextBM on the last page, so asking
            // past it yields an empty page with empty bookmarks and no query runs.
            return new DeviceSearchResult(new ArrayList<Device>(), "", "");
        }
        
        // Use row number as bookmark
        final int offset = (bookmark == null) ? 0 : Integer.parseInt(bookmark);
        
        // We need the final variables for the Jpa Template
        final int finalOffset = offset;
        // A limit of 0 or less means no page size: no max results is set and nextBM comes back
        // empty, so the rest of the rows form one page.
        final int finalLimitSearch = limit;
        
        return getJpaTemplate().execute(new JpaCallback<DeviceSearchResult>() {
            @SuppressWarnings("unchecked") 
            @Override
            public DeviceSearchResult doInJpa(EntityManager em) throws PersistenceException {
                Query queryObject = em.createNamedQuery("Device.getAllDevices");
                // The bookmark offset becomes the index of the first row returned, so offset 40
                // skips rows 0 to 39.
                queryObject.setFirstResult(finalOffset);
                
                if (finalLimitSearch > 0){
                    queryObject.setMaxResults(finalLimitSearch);
                }
               
                List<Device> resultList = queryObject.getResultList();
                // prevBM steps back one page but never below zero: offset 40 with limit 20 gives
                // "20", offset 10 with limit 20 gives "0", and the first page gives "".
                String prevBM = (finalOffset == 0 ? "" : String.valueOf(Math.max(0, finalOffset-finalLimitSearch)));
                // nextBM advances by the limit only when a full page came back: offset 40, limit
                // 20 and 20 rows give "60", while 15 rows give "" to mark the end; a full last
                // page leads to one more request that returns an empty page and then "".
                String nextBM = (finalLimitSearch <= 0 || resultList.size() < finalLimitSearch ? "" : String.valueOf(finalOffset+finalLimitSearch));
                
                return new DeviceSearchResult(resultList, prevBM, nextBM);
            }
        });        
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getDeviceCountAllDevices() {
        List<Long> ints = JpaDaoHelper.executeQuery(getJpaTemplate(), "Device.getCountAllDevices");
        // The count query's first row holds a Long, narrowed here to int.
        return ints.get(0).intValue();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public DeviceSearchResult getDevicesByFriendlyNameAndUID(String query, String bookmark, int limit){
        // The query is checked before the bookmark, so a missing query fails even when the
        // end-of-list bookmark is passed.
        if(query == null || query.isEmpty()){
            // We don't accept a null or empty query
            throw new RuntimeException("query parameter must be specified");
        }
        // We need the final variables for the Jpa Template
        final String searchQuery = "%" + query.toLowerCase() + "%";
        
        // Check if we are trying to get more pages after we have arrived to the end
        if ((bookmark != null) && (bookmark.isEmpty())){
            return new DeviceSearchResult(new ArrayList<Device>(), "", "");
        }
        
        // Use row number as bookmark
        final int offset = (bookmark == null) ? 0 : Integer.parseInt(bookmark);
        
        // We need the final variables for the Jpa Template
        final int finalOffset = offset;
        final int finalLimitSearch = limit;
        
        return getJpaTemplate().execute(new JpaCallback<DeviceSearchResult>() {
            @SuppressWarnings("unchecked")
            @Override
            public DeviceSearchResult doInJpa(EntityManager em) throws PersistenceException {
                Query queryObject = em.createNamedQuery("Device.getDevicesByFriendlyNameAndUID");
                // The search term is lower-cased and wrapped in % wildcards, so "Pixel" is bound
                // as "%pixel%" and matches that text anywhere in the compared values.
                queryObject.setParameter(1, searchQuery);
                queryObject.setFirstResult(finalOffset);
                
                if (finalLimitSearch > 0){
                    queryObject.setMaxResults(finalLimitSearch);
                }
                                
                List<Device> resultList = queryObject.getResultList();
                // Bookmarks follow the same rules as in getAllDevices: prevBM is offset minus
                // limit clamped at zero, and nextBM is offset plus limit only after a full page.
                String prevBM = (finalOffset == 0 ? "" : String.valueOf(Math.max(0, finalOffset-finalLimitSearch)));
                String nextBM = (finalLimitSearch <= 0 || resultList.size() < finalLimitSearch ? "" : String.valueOf(finalOffset+finalLimitSearch));
                
                return new DeviceSearchResult(resultList, prevBM, nextBM);
            }
        });                
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getDevicesByFriendlyNameAndUIDCount(String query) {
        // Same validation and wildcard wrapping as the paged search, so both bind the same
        // parameter for the same input.
        if (query == null || query.isEmpty()) {
            // We don't accept a null or empty query
            throw new RuntimeException("query parameter must be specified");
        }
        // We need the final variables for the Jpa Template
        final String searchQuery = "%" + query.toLowerCase() + "%";

        return getJpaTemplate().execute(new JpaCallback<Integer>() {
            @SuppressWarnings("unchecked")
            @Override
            public Integer doInJpa(EntityManager em) throws PersistenceException {
                Query queryObject = em.createNamedQuery("Device.getDevicesByFriendlyNameAndUIDCount");
                queryObject.setParameter(1, searchQuery);

                List<Long> result = queryObject.getResultList();
                // An empty result yields 0 instead of failing on get(0).
                if (result.size() > 0) {
                    return result.get(0).intValue();
                }

                return 0;
            }
        });
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getModelsForEnviroment(String enviroment){
        // We need the final variables for the Jpa Template
        final String envQuery = enviroment.toLowerCase();
        
        // The environment is bound lower-cased, and a null environment fails in toLowerCase before
        // any query runs.
        return getJpaTemplate().execute(new JpaCallback<List<String>>() {
            @SuppressWarnings("unchecked")
            @Override
            public List<String> doInJpa(EntityManager em) throws PersistenceException {
                Query queryObject = em.createNamedQuery("Device.getDeviceModels");
                queryObject.setParameter(1, envQuery);
                return queryObject.getResultList();
            }
        });     
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getOSListForEnvironment(String enviroment){
        // We need the final variables for the Jpa Template
        final String envQuery = enviroment.toLowerCase();
        
        // Same binding as getModelsForEnviroment; only the named query Device.getDeviceOS differs.
        return getJpaTemplate().execute(new JpaCallback<List<String>>() {
            @SuppressWarnings("unchecked")
            @Override
            public List<String> doInJpa(EntityManager em) throws PersistenceException {
                Query queryObject = em.createNamedQuery("Device.getDeviceOS");
                queryObject.setParameter(1, envQuery);
                return queryObject.getResultList();
            }
        });   
    }
    
    /**
     * Shared by the active and decommissioned counts; the caller chooses which named count query
     * runs.
     */
    private long getDeviceCount(final String query) {
        return getJpaTemplate().execute(new JpaCallback<Long>() {
            
            @Override
            public Long doInJpa(EntityManager em) throws PersistenceException {
                Query queryObject = em.createNamedQuery(query);
                // getSingleResult throws when the query yields no row or more than one, so each
                // named count query must return exactly one Long.
                return (Long) queryObject.getSingleResult();
            }
        });
    }
    
    private int getCount(String searchString, String query) {
        String searchQuery = null;
        if (searchString == null || searchString.equals("")) searchQuery = "%";
        else searchQuery = "%" + searchString.toLowerCase() + "%";
        List<Long> ints = JpaDaoHelper.executeQuery(getJpaTemplate(), query,  searchQuery);
        return ints.get(0).intValue();       
    }
    
    /**
     * Update the UserID of one specified device.
     * 
     * @param deviceID: the deviceID of the device to be updated.
     * @param userID: the new userID.
     */
    @Override
    public void updateUserID(final String deviceID, final String userID){
        // Binds the new user id as parameter 1 and the device id as parameter 2; an unknown device
        // id updates no rows and raises nothing.
        getJpaTemplate().execute(new JpaCallback() {
            
            @Override
            public Object doInJpa(EntityManager em) throws PersistenceException {
                Query queryObject = em.createNamedQuery("Device.updateUserID");
                queryObject.setParameter(1, userID);
                queryObject.setParameter(2, deviceID);
                queryObject.executeUpdate();
                return null;
            }
        });
    }
    
    /**
     * Update the friendly name of one specified device.
     * 
     * @param deviceID: the deviceID of the device to be updated.
     * @param friendlyName: the new friendly name.
     */
    @Override
    public void updateFriendlyName(final String deviceID, final String friendlyName){
        // Same binding order as updateUserID: the new friendly name first, the device id second.
        getJpaTemplate().execute(new JpaCallback() {
            
            @Override
            public Object doInJpa(EntityManager em) throws PersistenceException {
                Query queryObject = em.createNamedQuery("Device.updateFriendlyName");
                queryObject.setParameter(1, friendlyName);
                queryObject.setParameter(2, deviceID);
                queryObject.executeUpdate();
                return null;
            }
        });        
    }
    
    /**
     * Update the status of one specified device.
     * 
     * @param deviceID: the deviceID of the device to be updated.
     * @param status: the new status.
     */
    @Override
    public void updateStatus(final String deviceID, final DeviceStatus status){
        getJpaTemplate().execute(new JpaCallback() {
            
            @Override
            public Object doInJpa(EntityManager em) throws PersistenceException {
                Query queryObject = em.createNamedQuery("Device.updateStatus");
                // The status is stored by its numeric value, so a null status throws before the
                // update runs.
                queryObject.setParameter(1, status.value);
                queryObject.setParameter(2, deviceID);
                queryObject.executeUpdate();
                return null;
            }
        });        
    }
}
