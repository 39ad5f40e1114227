package com.ralsalor.core.clustering.dao;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.clustering.ClusterSingletonDetails;
import com.ralsalor.database.CloudantConnector;
import com.ralsalor.database.CloudantConnectorFactory;
import com.ralsalor.database.InitializableDAO;

import java.util.ArrayList;
import java.util.List;

import org.lightcouch.DocumentConflictException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A Cloudant data access object implementation for the {@link ClusterSingletonDetails} object.
 * This class provides basic CRUD management of a {@link ClusterSingletonDetails} object for a Cloudant database.
 */
public class ClusterSynchronizationDAOCloudant implements IClusterSynchronizationDAO, InitializableDAO {
    protected final RalsalorServerLogger logger = new RalsalorServerLogger(ClusterSynchronizationDAOCloudant.class,
            RalsalorLogger.MessagesBundles.CORE);

    private CloudantConnector<ClusterSingletonDetails> cloudantConnector;

    @Autowired
    private CloudantConnectorFactory factory;

    /**
     * init factory
     */
    public void init() {
        // Must run before any other method; until then cloudantConnector is null. The factory
        // comes from autowiring, or from setFactoryForTest if that is called before init.
        cloudantConnector = factory.createCloudantConnector(ClusterSingletonDetails.class);
    }

    /**
     * Allow a mock CloudantConnectorFactory to be injected
     * 
     * @param factory
     */
    protected void setFactoryForTest(CloudantConnectorFactory factory) {
        this.factory = factory;
    }

    /**
     * 
     * @return a list of {@link ClusterSingletonDetails} from the Cloudant database.
     */
    public List<ClusterSingletonDetails> getPersistentSingletons() {
        // No index conditions are added here, unlike getSingleton, which filters on the id field.
        List<CloudantConnector.CloudantQueryIndexOperation> list = new ArrayList<CloudantConnector.CloudantQueryIndexOperation>();
        return cloudantConnector.queryIndex(list);
    }

    /**
     * 
     * @param singleton
     *            the {@link ClusterSingletonDetails} to save
     */
    public void saveSingleton(ClusterSingletonDetails singleton) {
        // Validation runs before storing, and any exception it throws reaches the caller with
        // nothing stored. update only logs the same failure.
        singleton.validate();
        cloudantConnector.store(singleton);
    }

    /**
     * 
     * @param id
     *            the id of the {@link ClusterSingletonDetails} to delete
     */

    public void deleteSingleton(String id) {
        // Deletion goes through the document read back from the database, not the bare id. An
        // unknown id deletes nothing and throws nothing.
        ClusterSingletonDetails singleton = getSingleton(id);
        if (singleton != null)
            cloudantConnector.delete(singleton);
    }

    /**
     * 
     * @param id
     *            the id of the {@link ClusterSingletonDetails} to get
     */
    public ClusterSingletonDetails getSingleton(String id) {
        List<CloudantConnector.CloudantQueryIndexOperation> queryVals = new ArrayList<CloudantConnector.CloudantQueryIndexOperation>();
        queryVals.add(new CloudantConnector.CloudantQueryIndexOperation(ClusterSingletonDetails.IndexFields.id.name(),
                CloudantConnector.IndexOperator.EQUAL_STRING, id));
        List<ClusterSingletonDetails> found = cloudantConnector.queryIndex(queryVals);
        // Only the first match is returned and any further matches with the same id are ignored.
        // Returns null when nothing matches.
        if (found.size() > 0) {
            return found.get(0);
        }
        return null;
    }

    /**
     * Updates the given {@link ClusterSingletonDetails} in the Cloudant database.
     * 
     * @param persistentSingleton
     *            the given {@link ClusterSingletonDetails} to update
     */
    public void update(ClusterSingletonDetails persistentSingleton) {
        try {
            // A validation failure is only logged at debug level, and the update still goes ahead.
            persistentSingleton.validate();
        } catch (IllegalArgumentException e) {
            logger.debug("update", "Failed to validate persistent singleton " + persistentSingleton.getSingletonId());
        }

        // Only documents already on Cloudant are updated. Any other singleton is skipped silently,
        // with no insert.
        if (persistentSingleton.alreadyExistsOnCloudant()) {
            try {
                // A revision conflict is logged at debug level and not rethrown. The caller gets
                // no error and there is no retry.
                cloudantConnector.update(persistentSingleton);
            } catch (DocumentConflictException e) {
                logger.debug("update",
                        "Trying to update item using wrong rev id: "
                                + e.getLocalizedMessage());
            }
        }
    }

}
