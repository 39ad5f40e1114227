/*
 * Reads and changes the applications on the runtime and their per-environment settings. Each
 * change takes TransactionDetails, returns an OperationResult and can throw OutOfSyncException,
 * while most reads declare IOException. Whole applications are addressed by name. Access rules,
 * authenticity-check rules, publish URLs and environment deletion address one environment through
 * an ApplicationEnvironmentId. test2PCset follows the same transactional pattern as the other
 * changes, with test2PCget reading back a String.
 */
package com.ralsalor.common.server.jmx.api;

import com.ralsalor.common.type.ApplicationEnvironmentAccessRule;
import com.ralsalor.common.type.ApplicationEnvironmentId;
import com.ralsalor.common.type.AuthenticityCheckRule;
import com.ralsalor.common.type.OperationResult;
import com.ralsalor.common.type.RalsalorApplication;
import com.ralsalor.common.type.RalsalorApplicationRuntimeInformationModel;
import com.ralsalor.common.type.TransactionDetails;
import com.ralsalor.twopc.exceptions.OutOfSyncException;

import java.io.IOException;

/**
 * The applications deployed to the runtime.
 */
public interface ApplicationManagement {

    RalsalorApplication[] getApplications() throws IOException;

    RalsalorApplication getApplication(String applicationName) throws IOException;

    OperationResult deleteApplication(String applicationName, TransactionDetails txDetails) throws OutOfSyncException;

    OperationResult deployApplication(RalsalorApplication application, TransactionDetails txDetails) throws OutOfSyncException;

    OperationResult setAccessRule(ApplicationEnvironmentId appId, ApplicationEnvironmentAccessRule accessRule, TransactionDetails txDetails) throws OutOfSyncException;

    OperationResult setAuthenticityCheckRule(ApplicationEnvironmentId appId, AuthenticityCheckRule authRule, TransactionDetails txDetails) throws OutOfSyncException;

    OperationResult deleteApplicationEnvironment(ApplicationEnvironmentId appId, TransactionDetails txDetails) throws OutOfSyncException;

    String getPublishUrl(ApplicationEnvironmentId appId) throws IOException;

    RalsalorApplicationRuntimeInformationModel[] getApplicationsRuntimeInformation() throws IOException;

    RalsalorApplicationRuntimeInformationModel getApplicationRuntimeInformation(String name) throws IOException;

    OperationResult test2PCset(String value, boolean failOnlyDbMaster, boolean failPrepare, boolean failCommit, boolean failOOS, TransactionDetails txDetails) throws OutOfSyncException;

    String test2PCget();

    String getResolvedIosPassword(String variable) throws IOException;
}
