package com.ralsalor.core.clustering.dao;

import com.ralsalor.core.clustering.ClusterSingletonDetails;

import java.util.List;

/**
 * Both stores keep one record per singleton id. The Cloudant update changes only existing
 * documents, while the JPA update does nothing. BEAN_ID is the bean name under which an
 * implementation is looked up.
 */
public interface IClusterSynchronizationDAO {
    public static final String BEAN_ID = "clusterSynchronizationDAO";

    /**
     * 
     * @return a list of {@link ClusterSingletonDetails} from the database.
     */
    List<ClusterSingletonDetails> getPersistentSingletons();

    /**
     * 
     * @param singleton
     *            the {@link ClusterSingletonDetails} to save
     */
    void saveSingleton(ClusterSingletonDetails singleton);

    /**
     * 
     * @param id
     *            the id of the {@link ClusterSingletonDetails} to delete
     */
    void deleteSingleton(String id);

    /**
     * 
     * @param id
     *            the id of the {@link ClusterSingletonDetails} to get
     */
    ClusterSingletonDetails getSingleton(String id);

    /**
     * Updates the given {@link ClusterSingletonDetails} in the database.
     * 
     * @param persistentSingleton
     *            the given {@link ClusterSingletonDetails} to update
     */
    void update(ClusterSingletonDetails persistentSingleton);

}
