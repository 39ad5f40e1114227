/*
 * Read methods take plain ids and return a model, an array or a PushResultSet page, while each
 * write method takes a TransactionDetails, returns an OperationResult and may throw
 * OutOfSyncException. Because ProjectManagementMXBean extends this interface, those writes join
 * its two-phase-commit transactions and are finished by its commit or reject. Paged reads pick
 * their slice by offset and size, and some overloads also take a list of filter strings.
 */
package com.ralsalor.common.server.jmx.api;

import com.ralsalor.common.type.EventSourceModel;
import com.ralsalor.common.type.OperationResult;
import com.ralsalor.common.type.PushAPNSCredentialsModel;
import com.ralsalor.common.type.PushApplicationModel;
import com.ralsalor.common.type.PushDeviceModel;
import com.ralsalor.common.type.PushGCMCredentialsModel;
import com.ralsalor.common.type.PushMPNSCredentialsModel;
import com.ralsalor.common.type.PushResultSet;
import com.ralsalor.common.type.PushServiceModel;
import com.ralsalor.common.type.PushSubscriptionModel;
import com.ralsalor.common.type.PushWNSCredentialsModel;
import com.ralsalor.common.type.TransactionDetails;
import com.ralsalor.common.type.UnsubscribeSMSModel;
import com.ralsalor.twopc.exceptions.OutOfSyncException;

import java.io.IOException;
import java.util.List;

/**
 * The push notifications of the runtime: services, event sources, applications and their
 * credentials, devices, subscriptions, tags and messages.
 */
public interface PushManagement {

    PushServiceModel[] getPushServices();

    PushServiceModel getPushService(String mediatorType);

    EventSourceModel[] getEventSources();

    /**
     * An event source is found by the pair of its adapter's name and its own name, so both are
     * needed to pick one.
     */
    EventSourceModel getEventSource(String adapterName, String eventSourceName);

    PushApplicationModel[] getAllPushApplications();

    boolean isPushEnabled(String applicationUniqueName);

    /**
     * The flag is a boxed Boolean, so a caller can pass null; the implementation decides what that
     * means.
     */
    OperationResult setPushEnabled(String applicationUniqueName, Boolean enabled, TransactionDetails txDetails) throws OutOfSyncException;

    /**
     * Unlike the overload below, this one takes no TransactionDetails and returns a model rather
     * than an OperationResult, so it is outside any transaction and reports failure by
     * IOException.
     */
    UnsubscribeSMSModel unsubscribeSMS(String phoneNumbersencoded) throws IOException;

    OperationResult unsubscribeSMS(String phoneNumbers, TransactionDetails txDetails) throws OutOfSyncException;

    PushDeviceModel getDevice(String applicationId, String deviceId);

    PushDeviceModel[] getDevices(String applicationId);

    /**
     * Paged form: offset and size choose the slice carried in the PushResultSet, and the overload
     * below is the same call without a filter list.
     */
    PushResultSet getDevices(String applicationId, int offset, int size, List<String> filters);

    PushResultSet getDevices(String applicationId, int offset, int size);

    PushSubscriptionModel[] getSubscriptions(String applicationId, String tagName, String deviceId);

    /**
     * The subscription reads come in three kinds: unpaged arrays, paged result sets, and paged
     * result sets with filters. Each kind is offered both with and without a userId to narrow by.
     */
    PushSubscriptionModel[] getSubscriptions(String applicationId, String tagName, String deviceId, String userId);

    PushResultSet getSubscriptions(String applicationId, String tagName, String deviceId, int offset, int size, List<String> filters);

    PushResultSet getSubscriptions(String applicationId, String tagName, String deviceId, String userId, int offset, int size, List<String> filters);

    PushResultSet getSubscriptions(String applicationId, String tagName, String deviceId, int offset, int size);

    PushResultSet getSubscriptions(String applicationId, String tagName, String deviceId, String userId, int offset, int size);

    /**
     * GCM and WNS credentials are keyed by application id and environment, while APNS and MPNS
     * take the application's unique name in place of the environment; deletePushCredentials uses
     * the environment form.
     */
    OperationResult setGCMCredentials(String applicationId, String environment, PushGCMCredentialsModel pushGCMCredentials, TransactionDetails txDetails) throws OutOfSyncException;

    OperationResult deletePushCredentials(String applicationId, String environment, TransactionDetails txDetails) throws OutOfSyncException;

    OperationResult sendMessage(String applicationId, String message, TransactionDetails txDetails) throws OutOfSyncException;

    OperationResult sendMessages(String applicationId, String message, TransactionDetails txDetails) throws OutOfSyncException;

    OperationResult createTag(String applicationId, String tagName, TransactionDetails txDetails) throws OutOfSyncException;

    OperationResult deleteTag(String applicationId, String tagName, TransactionDetails txDetails) throws OutOfSyncException;

    OperationResult setAPNSCredentials(String applicationId, String applicationUniqueName, PushAPNSCredentialsModel pushAPNSCredentials, TransactionDetails txDetails) throws OutOfSyncException;

    OperationResult setMPNSCredentials(String applicationId, String applicationUniqueName, PushMPNSCredentialsModel pushMPNSCredentials, TransactionDetails txDetails) throws OutOfSyncException;

    OperationResult setWNSCredentials(String applicationId, String environment, PushWNSCredentialsModel pushWNSCredentials, TransactionDetails txDetails) throws OutOfSyncException;

    /**
     * Selects the subscriptions to remove by device and tag within the application.
     */
    OperationResult deleteSubscriptions(String applicationId, String deviceId, String tagName, TransactionDetails txDetails) throws OutOfSyncException;

    OperationResult deleteDevice(String applicationId, String deviceId, TransactionDetails txDetails) throws OutOfSyncException;
}
