package com.ralsalor.gadgets.bean.dao;

import com.ralsalor.common.type.DeviceApplicationStatus;
import com.ralsalor.gadgets.bean.GadgetDeviceAssociation;

import java.sql.Timestamp;
import java.util.List;

/**
 * Implemented here by the Cloudant and JPA DAOs, which each register under their own BEAN_ID
 * besides this one.
 */
public interface IGadgetDAO {
    static final String BEAN_ID = "gadgetDAO";

    void store(GadgetDeviceAssociation gda);

    List<GadgetDeviceAssociation> getGadgetAssociationsByDeviceId(String deviceId);

    /**
     * Both implementations shown return at most one association per device/app pair.
     */
    GadgetDeviceAssociation getGadgetAssociationByDeviceAndAppName(String deviceId, String appName);

    /**
     * Count active devices
     *
     * @return list of pairs appName->countOfActiveDevices
     */
    List<Object> getConnectedDeviceCount();

    /**
     * Count active devices greater then a given date
     *
     * @param date
     * @return list of pairs appName->countOfActiveDevices
     */
    List<Object> getConnectedDeviceCountAfter(Timestamp date);

    void updateAssociationStatus(String appName, String deviceId, DeviceApplicationStatus status);

    void updateLastAccessTime(String appName, String deviceId, Timestamp lastAccessTime);

}
