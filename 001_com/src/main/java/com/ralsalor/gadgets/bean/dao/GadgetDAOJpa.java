/*
 * Implements the same gadget association operations over JPA, using Spring's JpaDaoSupport
 * template. Reads run named queries with positional arguments through JpaDaoHelper. The two update
 * methods run named bulk update statements inside a JpaCallback, binding parameters by position.
 */
package com.ralsalor.gadgets.bean.dao;

import com.ralsalor.common.type.DeviceApplicationStatus;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.gadgets.bean.GadgetDeviceAssociation;
import com.ralsalor.server.database.api.JpaDaoHelper;

import java.sql.Timestamp;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.springframework.orm.jpa.JpaCallback;
import org.springframework.orm.jpa.support.JpaDaoSupport;

public class GadgetDAOJpa extends JpaDaoSupport implements IGadgetDAO {

    public static final String BEAN_ID = "gadgetDAOJpa";

    /**
     * Looks the bean up by BEAN_ID in the broker's bean factory; the cast throws
     * ClassCastException if that id is bound to another type.
     */
    public static GadgetDAOJpa getInstance(){
        return (GadgetDAOJpa) RssBrokerUtils.getBeanFactory().getBean(BEAN_ID);
    }

    @Override
    public void store(GadgetDeviceAssociation gda)
    {
        gda.validate();
        // Inserts or updates through the helper once validation passes.
        JpaDaoHelper.saveOrUpdate(getJpaTemplate(), gda);
    }

    @Override
    public List<GadgetDeviceAssociation> getGadgetAssociationsByDeviceId(
            String deviceId) {
        return JpaDaoHelper.executeQuery(getJpaTemplate(), "GadgetDeviceAssociation.getByDeviceId", deviceId);
    }

    @Override
    public GadgetDeviceAssociation getGadgetAssociationByDeviceAndAppName(
            String deviceId, String appName) {
        List<GadgetDeviceAssociation> found = JpaDaoHelper.executeQuery(getJpaTemplate(),
                "GadgetDeviceAssociation.getByDeviceIdAndAppName", deviceId, appName);
        // Zero matches gives null, one gives that row, and more than one throws, so each
        // app-device pair is expected to be unique.
        if (found.isEmpty())
            return null;
        else if (found.size() == 1)
            return found.get(0);
        else
            throw new IllegalStateException("Found mutiple gadget associations for application-device pair");
    }

    /* (non-Javadoc)
     * @see com.ralsalor.gadgets.bean.dao.IGadgetDAO#getConnectedDeviceCount()
     */
    @Override
    public List<Object> getConnectedDeviceCount() {
        // The row shape is decided by the named query; the interface describes the rows as
        // app-name and count pairs.
        return JpaDaoHelper.executeQuery(getJpaTemplate(), "GadgetDeviceAssociation.getDeviceCountByAppName");
    }

    /* (non-Javadoc)
     * @see com.ralsalor.gadgets.bean.dao.IGadgetDAO#getConnectedDeviceCountAfter(java.sql.Timestamp)
     */
    @Override
    public List<Object> getConnectedDeviceCountAfter(Timestamp date) {
        // The date is the query's only argument.
        return JpaDaoHelper.executeQuery(getJpaTemplate(), "GadgetDeviceAssociation.getByDeviceIdAndAppNameAfterDate", date);
    }

    @Override
    public void updateAssociationStatus (String appName, String deviceId, final DeviceApplicationStatus status)
    {
        getJpaTemplate().execute(new JpaCallback() {
            @Override
            public Object doInJpa(EntityManager em) throws PersistenceException {
                Query queryObject = em.createNamedQuery("GadgetDeviceAssociation.updateAssociationStatus");
                // Parameter positions differ from the method's argument order: 1 is the status's
                // numeric value, 2 the device id, 3 the app name.
                queryObject.setParameter(1, Integer.valueOf(status.value));
                queryObject.setParameter(2, deviceId);
                queryObject.setParameter(3, appName);
                // The affected-row count is discarded, so an update that matches no row passes
                // silently.
                queryObject.executeUpdate();
                return null;
            }
        });
    }

    @Override
    public void updateLastAccessTime(String appName, String deviceId, final Timestamp lastAccessTime)
    {
        getJpaTemplate().execute(new JpaCallback() {
            @Override
            public Object doInJpa(EntityManager em) throws PersistenceException {
                Query queryObject = em.createNamedQuery("GadgetDeviceAssociation.updateLastAccessTime");
                // Same positions as the status update, with the timestamp in place of the status.
                queryObject.setParameter(1, lastAccessTime);
                queryObject.setParameter(2, deviceId);
                queryObject.setParameter(3, appName);
                queryObject.executeUpdate();
                return null;
            }
        });
    }

}
