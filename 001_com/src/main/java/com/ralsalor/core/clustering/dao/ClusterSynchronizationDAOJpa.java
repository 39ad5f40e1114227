package com.ralsalor.core.clustering.dao;

import com.ralsalor.core.clustering.ClusterSingletonDetails;
import com.ralsalor.server.database.api.JpaDaoHelper;

import java.util.List;

import org.springframework.orm.jpa.JpaTemplate;
import org.springframework.orm.jpa.support.JpaDaoSupport;

/**
 * A JPA data access object implementation for the {@link ClusterSingletonDetails} objects.
 * This class provides basic CRUD management of {@link ClusterSingletonDetails} objects from a SQL database.
 */
public class ClusterSynchronizationDAOJpa extends JpaDaoSupport implements IClusterSynchronizationDAO {

    public List<ClusterSingletonDetails> getPersistentSingletons() {
        // The named query "ClusterSingletonDetails.getAll" must be defined for the entity, or this
        // fails at run time.
        return JpaDaoHelper.executeQuery(getJpaTemplate(), "ClusterSingletonDetails.getAll");
    }

    public void saveSingleton(ClusterSingletonDetails singleton) {
        logger.debug("create singleton record " + singleton.getSingletonId());
        // Inserts a new row, with no validate call first, unlike the Cloudant save.
        getJpaTemplate().persist(singleton);
    }

    public void deleteSingleton(String id) {
        logger.debug("delete singleton record " + id);
        JpaTemplate template = getJpaTemplate();
        Object singleton = template.find(ClusterSingletonDetails.class, id);
        if (singleton != null) {
            template.remove(singleton);
        }
    }

    public ClusterSingletonDetails getSingleton(String id) {
        // Looks the entity up by primary key. JPA find returns null when the id is absent.
        return getJpaTemplate().find(ClusterSingletonDetails.class, id);
    }

    /**
     * Not used here.
     * 
     * @param persistentSingleton
     *            the given {@link ClusterSingletonDetails} to update
     */
    @Override
    public void update(ClusterSingletonDetails persistentSingleton) {
    }

}
