package com.ralsalor.common.server.jmx.api;

import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.common.type.NodeInformation;
import com.ralsalor.common.type.OperationResult;
import com.ralsalor.common.type.RalsalorRuntimeContent;

import java.io.IOException;

/**
 * The management interface of the administration service, as the runtimes call it: to sync their
 * content, report back, register as farm nodes, send heart beats and log. The administration
 * service implements it; a standalone runtime does not call it.
 */
public interface ManagementMXBean {

    boolean isReady() throws IOException;

    /**
     * The content the runtime of projectName on node must hold; lastEndedTransactionId is the id
     * of the last transaction the runtime ended (-1: none), runtimeMBeanName the name of its
     * ProjectManagementMXBean.
     */
    RalsalorRuntimeContent updateContent(String projectName, NodeInformation node, String filter, long lastEndedTransactionId,
            String runtimeMBeanName) throws IOException;

    void initializationComplete(String projectName, OperationResult result, NodeInformation node, String runtimeMBeanName)
            throws IOException;

    /**
     * False when the node was registered before and overwrite is false.
     */
    boolean registerFarmMember(String projectName, String serverId, String appServerType, String host, String port,
            String tomcatPort, String adminUser, String adminPassword, boolean overwrite) throws IOException;

    void unregisterFarmMember(String projectName, String serverId) throws IOException;

    /**
     * The id of the last transaction the administration ended, "" when none, or
     * TRANSACTION_IN_PROGRESS.
     */
    String pingAdmin(String projectName, String serverId) throws IOException;

    void logging(String projectName, StatusMessage message, NodeInformation node) throws IOException;

    /**
     * The prepared transaction of the runtime on node waited longer than its commit timeout.
     */
    void txPrepareTimeout(String projectName, NodeInformation node) throws IOException;
}
