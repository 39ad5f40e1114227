/*
 * Exposes one project's management operations over JMX by forwarding calls to eight management
 * delegates, with the project's ProjectLocal and class loader installed on the calling thread.
 * Read calls only switch that context around the delegate call and log entry, exit and rethrown
 * exceptions. Write calls also run a two-phase-commit prepare stage. startWriteTransaction takes
 * transactionLock and starts the transaction, the delegate does the work, and endPrepareWrite
 * reports the outcome and releases the lock. The later commit, reject and sync calls take the same
 * lock for their own stage. In auto-commit mode endPrepareWrite finishes the transaction at once,
 * so commit and reject return null.
 */
package com.ralsalor.core.jmx;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.server.jmx.api.AdapterManagement;
import com.ralsalor.common.server.jmx.api.ApplicationManagement;
import com.ralsalor.common.server.jmx.api.BeaconManagement;
import com.ralsalor.common.server.jmx.api.ClientLogManagement;
import com.ralsalor.common.server.jmx.api.ConfigProfileManagement;
import com.ralsalor.common.server.jmx.api.DeviceManagement;
import com.ralsalor.common.server.jmx.api.ProjectManagementMXBean;
import com.ralsalor.common.server.jmx.api.PushManagement;
import com.ralsalor.common.server.jmx.api.ServerInfoManagement;
import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.common.type.AdapterData;
import com.ralsalor.common.type.ApplicationEnvironmentAccessRule;
import com.ralsalor.common.type.ApplicationEnvironmentId;
import com.ralsalor.common.type.AuthenticityCheckRule;
import com.ralsalor.common.type.BeaconModel;
import com.ralsalor.common.type.BeaconTriggerAssociationModel;
import com.ralsalor.common.type.BeaconTriggerModel;
import com.ralsalor.common.type.ConfigProfile;
import com.ralsalor.common.type.DeviceApplicationStatus;
import com.ralsalor.common.type.DeviceModelWrapper;
import com.ralsalor.common.type.DeviceSearchCriteria;
import com.ralsalor.common.type.DeviceStatus;
import com.ralsalor.common.type.EventSourceModel;
import com.ralsalor.common.type.NodeInformation;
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
import com.ralsalor.common.type.ServerRuntimeInfo;
import com.ralsalor.common.type.TransactionDetails;
import com.ralsalor.common.type.UnsubscribeSMSModel;
import com.ralsalor.common.type.RalsalorAdapterAdditionalInfo;
import com.ralsalor.common.type.RalsalorApplication;
import com.ralsalor.common.type.RalsalorApplicationRuntimeInformationModel;
import com.ralsalor.common.util.server.runtime.RuntimeDetector;
import com.ralsalor.core.Messages;
import com.ralsalor.core.auth.impl.AuthenticationFilter;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.mgmt.impl.AdapterManagementImpl;
import com.ralsalor.mgmt.impl.ApplicationManagementImpl;
import com.ralsalor.mgmt.impl.BeaconManagementImpl;
import com.ralsalor.mgmt.impl.ClientLogManagementImpl;
import com.ralsalor.mgmt.impl.ConfigProfileManagementImpl;
import com.ralsalor.mgmt.impl.DeviceManagementImpl;
import com.ralsalor.mgmt.impl.PushManagementImpl;
import com.ralsalor.mgmt.impl.ServerInfoManagementImpl;
import com.ralsalor.server.util.ProjectLocal;
import com.ralsalor.twopc.exceptions.OutOfSyncException;
import com.ralsalor.twopc.exceptions.ProtocolFlowException;
import com.ralsalor.twopc.runtime.IRuntimeTransactionHandler;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class ProjectManagementMXBeanImpl implements ProjectManagementMXBean {

    /**
     * Writes the entering, exiting and throwing records of the public methods, keyed by the
     * sourceMethod string each method passes in. Overloads pass the same string, so their records
     * carry the same method name.
     */
    private static final RalsalorServerLogger logger = new RalsalorServerLogger(ProjectManagementMXBeanImpl.class, RalsalorLogger.MessagesBundles.CORE);
    /**
     * One delegate instance per bean, created with the bean. Each public method picks its delegate
     * by area: devices, push, server info, client logs, applications, adapters, config profiles or
     * beacons. The shown code never reassigns these fields after construction.
     */
    private DeviceManagement deviceMgmt = new DeviceManagementImpl();
    private PushManagement pushMgmt = new PushManagementImpl();
    /**
     * Declared as the interface but created as ServerInfoManagementImpl. getServerInfo casts back
     * to that class to set the runtime name, so initializing this field with a different
     * implementation would make that cast throw ClassCastException.
     */
    private ServerInfoManagement serverInfo = new ServerInfoManagementImpl();
    private ClientLogManagement clientLogMgmt = new ClientLogManagementImpl();
    private ApplicationManagement appMgmt = new ApplicationManagementImpl();
    private AdapterManagement adapterMgmt = new AdapterManagementImpl();
    private ConfigProfileManagement configProfileMgmt = new ConfigProfileManagementImpl();
    private BeaconManagement beaconMgmt = new BeaconManagementImpl();

    /**
     * Captured once, from the thread that constructs the bean. setProjectLocal installs this same
     * value on whichever thread serves a JMX call, so all calls on this bean work against the
     * project that was current at construction.
     */
    private final ProjectLocal projectLocal = ProjectLocal.get();
    /**
     * One field shared by all threads, written and read only while transactionLock is held. Each
     * stage fetches the handler fresh from the bean factory at its start and sets the field back
     * to null at its end, so no value carries over from one stage to the next.
     */
    private IRuntimeTransactionHandler transactionHandler;
    /**
     * This lock is held from the start to the end of each stage that uses transactionHandler.
     */
    private final ReentrantLock transactionLock = new ReentrantLock();
    /**
     * Set once in the constructor from the nodeInfo bean. It is attached to each OperationResult
     * built in this class (error results, commit, reject, sync and the test hook), so a caller can
     * tell which node produced the result.
     */
    private final NodeInformation nodeInformation;
    /**
     * True only in standalone mode. It makes endPrepareWrite commit or roll back right after
     * prepare, and it turns commit and reject into calls that return null without doing anything.
     */
    private boolean autoCommit = false;

    /**
     * Static, so there is one slot per thread shared by all instances, holding the class loader
     * that setProjectLocal replaced. Because there is only one slot, set/unset pairs must not nest
     * on the same thread, or the inner set would overwrite the loader the outer unset restores.
     */
    private static final ThreadLocal<ClassLoader> previousClassLoader = new ThreadLocal<ClassLoader>();
    /**
     * Holds the boolean returned by ProjectLocal.set for the current thread. unsetProjectLocal
     * reads it and calls ProjectLocal.unset only when this call installed the context, so a
     * context that was already in place before the call is left alone.
     */
    private static final ThreadLocal<Boolean> projectLocalIsSetByMe = new ThreadLocal<Boolean>();

    /**
     * Looks up the nodeInfo bean and casts it to NodeInfoBean during construction, so a bean of
     * another type makes construction fail with ClassCastException. The auto-commit setting is
     * read once here and never re-read, so changing the variable or property later has no effect
     * on an existing bean.
     */
    public ProjectManagementMXBeanImpl() {
        logger.debug("ProjectManagementMXBeanImpl", "ProjectManagementMXBeanImpl");
        nodeInformation = ((NodeInfoBean) RssBrokerUtils.getBeanFactory().getBean("nodeInfo")).getNodeInformation();
        // Standalone mode: the runtime commits by itself and does not take part in transactional work
        String standalone = System.getenv("STANDALONE_RUNTIME");
        // The environment variable takes precedence: the system property is consulted only when
        // the variable is absent, not when the variable is present but set to false.
        if (standalone == null) {
            standalone = System.getProperty("STANDALONE_RUNTIME");
        }
        // Boolean.parseBoolean yields true only for "true" in any letter case. For example "TRUE"
        // gives auto-commit, while "yes" or "1" give false, and an unset value also leaves false
        // through the else branch.
        if (standalone != null) {
            autoCommit = Boolean.parseBoolean(standalone);
        } else {
            autoCommit = false;
        }
    }

    /**
     * sets ProjectLocal for thread
     */
    private void setProjectLocal() {
        // The result of ProjectLocal.set is stored before anything else so that unsetProjectLocal
        // knows whether to undo it. The current context class loader is then saved, and only after
        // that replaced by the project class loader, so code in the delegates that loads classes
        // or resources through the thread context loader sees the project's classes.
        projectLocalIsSetByMe.set(ProjectLocal.set(projectLocal));
        previousClassLoader.set(Thread.currentThread().getContextClassLoader());
        Thread.currentThread().setContextClassLoader(ProjectLocal.getRalsalorBundlesS().getProjectClassLoader());
    }

    /**
     * restores previous ProjectLocal (if we set it)
     */
    private void unsetProjectLocal() {
        // Undoes setProjectLocal: the saved loader goes back first, then the slot is removed so
        // the thread keeps no reference to it. ProjectLocal is cleared only when this thread's
        // earlier set installed it, and the flag is then reset to false.
        Thread.currentThread().setContextClassLoader(previousClassLoader.get());
        previousClassLoader.remove();
        if (projectLocalIsSetByMe.get()) {
            ProjectLocal.unset();
            projectLocalIsSetByMe.set(false);
        }
    }

    /**
     * Logs at info level, once per stage, the current transaction id of txDetails with the public
     * method's name. For example, a deployAdapter prepare logs that id together with
     * "deployAdapter", and a commit logs it with "commit".
     */
    private void logTransactionDetails(TransactionDetails txDetails, String action) {
        logger.info("logTransactionDetails", Messages.logger.startingTransaction, txDetails.getCurrentTransactionId(), action);
    }

    /**
     * First half of the prepare stage. The lock is taken before anything else and is released only
     * by endPrepareWrite, which every caller of this method runs in a finally block. So even when
     * getBean or startTransaction throws here, the lock is still released. A ProtocolFlowException
     * from startTransaction is turned into an error result by the caller, while an
     * OutOfSyncException is logged by the caller's outer catch and rethrown.
     */
    private void startWriteTransaction(TransactionDetails transactionDetails, String action) throws ProtocolFlowException, OutOfSyncException {
        transactionLock.lock();
        transactionHandler = (IRuntimeTransactionHandler) RssBrokerUtils.getBeanFactory().getBean("runtimeTransactionHandler");

        transactionHandler.startTransaction(transactionDetails);
        logTransactionDetails(transactionDetails, action);
    }

    /**
     * Second half of the prepare stage. It reports success to the handler and, in auto-commit
     * mode, finishes the transaction at once: commit when success is true, rollback otherwise. The
     * finally always nulls the handler and unlocks. That is why this must run exactly once per
     * startWriteTransaction, on the same thread: ReentrantLock.unlock on a thread that does not
     * hold the lock throws IllegalMonitorStateException.
     */
    private void endPrepareWrite(TransactionDetails transactionDetails, boolean success) {
        try {
            // The null check covers the case where startWriteTransaction failed before the bean
            // lookup stored a handler.
            if (transactionHandler != null) {
                transactionHandler.endPrepare(transactionDetails, success);
            }

            if (autoCommit) {
                try {
                    if (success) {
                        transactionHandler.commit(transactionDetails);
                    } else {
                        transactionHandler.rollback(transactionDetails);
                    }
                } catch (OutOfSyncException e) {
                    // This RuntimeException leaves the finally block of the calling write method,
                    // so it replaces any result the delegate had returned and is logged by that
                    // method's outer RuntimeException catch.
                    throw new RuntimeException("Bug in the transaction flow", e); // shoudn't happen, runtime is committing/rolling back
                }
            }
        } finally {
            transactionHandler = null;
            transactionLock.unlock();
        }
    }

    /**
     * Opens a commit, reject or sync stage. Unlike the prepare stage, it installs the project
     * context itself, after taking the lock, and it starts no transaction: it only fetches the
     * handler and logs. endTransactionCommitSyncStage must follow in a finally block to release
     * the lock.
     */
    private void startTransactionCommitSyncStage(TransactionDetails txDetails, String action) {
        transactionLock.lock();
        setProjectLocal();
        transactionHandler = (IRuntimeTransactionHandler) RssBrokerUtils.getBeanFactory().getBean("runtimeTransactionHandler");
        logTransactionDetails(txDetails, action);
    }


    /**
     * Closes the stage in a fixed order: the handler is nulled and the lock released while the
     * project context is still installed, and only then are the context and class loader restored.
     */
    private void endTransactionCommitSyncStage() {
        transactionHandler = null;
        transactionLock.unlock();
        unsetProjectLocal();
    }

    /**
     * Turns a ProtocolFlowException into a returned error rather than a thrown one, so JMX callers
     * receive an OperationResult. The message is built from the operation name: for example
     * "createTag" gives "Operation createTag failed." with the exception attached, plus txDetails
     * and this node's information.
     */
    public OperationResult handleTwoPCException(String operation, ProtocolFlowException tpcException, TransactionDetails txDetails) {
        StatusMessage sm = StatusMessage.createErrorMessage("Operation " + operation + " failed.", tpcException);
        return new OperationResult(sm, txDetails, nodeInformation);
    }

    /**
     * Read path, with no transaction and no lock. It installs the project context, passes the
     * search criteria to deviceMgmt, and logs any RuntimeException or IOException before
     * rethrowing it unchanged. The finally restores the thread's context and logs the exit even
     * when the delegate throws.
     */
    @Override
    public DeviceModelWrapper getDevicesBy(DeviceSearchCriteria searchInput) throws IOException {
        String sourceMethod = "getDevicesBy";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return deviceMgmt.getDevicesBy(searchInput);
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (IOException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Same read pattern as getDevicesBy. The summary string comes back from deviceMgmt unchanged.
     */
    @Override
    public String getDevicesSummary() throws IOException {
        String sourceMethod = "getDevicesSummary";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return deviceMgmt.getDevicesSummary();
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (IOException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * The write methods below repeat this nesting. The outer try owns the project context and
     * logging. The inner try owns the transaction, so endPrepareWrite runs before
     * unsetProjectLocal and the lock is released while the project class loader is still
     * installed. A ProtocolFlowException becomes an error result, and a RuntimeException is
     * rethrown after the prepare has been reported as failed.
     */
    @Override
    public OperationResult changeDeviceStatus(String deviceId, DeviceStatus newStatus, TransactionDetails txDetails) throws OutOfSyncException {
        String sourceMethod = "changeDeviceStatus";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                // A ProtocolFlowException or an unchecked exception clears success. An error reported
                // inside the OperationResult returned by the delegate leaves the flag as it is.
                startWriteTransaction(txDetails, sourceMethod);
                // The return value is computed before the finally runs. So in auto-commit mode the
                // caller receives this result only after endPrepareWrite has committed, and if
                // that commit throws, the result is dropped and the exception propagates instead.
                return deviceMgmt.changeDeviceStatus(deviceId, newStatus, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException(sourceMethod, e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Same prepare flow as changeDeviceStatus, scoped to one application on one device. appName
     * and newStatus are forwarded to deviceMgmt together with txDetails.
     */
    @Override
    public OperationResult changeDeviceApplicationStatus(String deviceId, String appName, DeviceApplicationStatus newStatus, TransactionDetails txDetails)
            throws OutOfSyncException {
        String sourceMethod = "changeDeviceApplicationStatus";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, sourceMethod);
                return deviceMgmt.changeDeviceApplicationStatus(deviceId, appName, newStatus, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException(sourceMethod, e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Transaction-wrapped removal forwarded to deviceMgmt. An OutOfSyncException raised while
     * starting the transaction is not turned into a result: the outer catch logs it and rethrows
     * it to the JMX caller.
     */
    @Override
    public OperationResult removeDevice(String deviceId, TransactionDetails txDetails) throws OutOfSyncException {
        String sourceMethod = "removeDevice";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, sourceMethod);
                return deviceMgmt.removeDevice(deviceId, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException(sourceMethod, e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Flag query with no transaction. The boolean comes from deviceMgmt while the project context
     * is installed.
     */
    @Override
    public boolean isAccessManagementEnabled() throws IOException {
        String sourceMethod = "isAccessManagementEnabled";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return deviceMgmt.isAccessManagementEnabled();
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (IOException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }

    }

    /**
     * Same flag-query pattern as isAccessManagementEnabled, reading a different flag from
     * deviceMgmt.
     */
    @Override
    public boolean isDeviceTabEnabled() throws IOException {
        String sourceMethod = "isDeviceTabEnabled";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return deviceMgmt.isDeviceTabEnabled();
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (IOException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }

    }

    /**
     * Declares no checked exception, so only RuntimeException has a throwing record here. The
     * environment string is forwarded as given, null included.
     */
    @Override
    public List<String> getDeviceModelsForEnvironment(String environment) {
        String sourceMethod = "getDeviceModelsForEnvironment";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return deviceMgmt.getDeviceModelsForEnvironment(environment);
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Same shape as getDeviceModelsForEnvironment, returning the operating-system list from
     * deviceMgmt for the given environment.
     */
    @Override
    public List<String> getOSListForEnvironment(String environment) {
        String sourceMethod = "getOSListForEnvironment";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return deviceMgmt.getOSListForEnvironment(environment);
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Push reads go to pushMgmt without a transaction. Only the project context and class loader
     * are switched around the call.
     */
    @Override
    public PushServiceModel[] getPushServices() {
        String sourceMethod = "getPushServices";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return pushMgmt.getPushServices();
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * The mediator type string is forwarded unchanged; whatever pushMgmt returns for an unknown
     * type is returned as is.
     */
    @Override
    public PushServiceModel getPushService(String mediatorType) {
        String sourceMethod = "getPushService";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return pushMgmt.getPushService(mediatorType);
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Array form of the event-source read. The array comes back from pushMgmt unchanged.
     */
    @Override
    public EventSourceModel[] getEventSources() {
        String sourceMethod = "getEventSources";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return pushMgmt.getEventSources();
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Looks up one event source by adapter name and event-source name, both forwarded as given.
     */
    @Override
    public EventSourceModel getEventSource(String adapterName, String eventSourceName) {
        String sourceMethod = "getEventSource";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return pushMgmt.getEventSource(adapterName, eventSourceName);
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Returns the push application array from pushMgmt without a transaction.
     */
    @Override
    public PushApplicationModel[] getAllPushApplications() {
        String sourceMethod = "getAllPushApplications";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return pushMgmt.getAllPushApplications();
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Reads the push flag for one application by its unique name. The change counterpart is
     * setPushEnabled, which runs inside a prepare stage.
     */
    @Override
    public boolean isPushEnabled(String applicationUniqueName) {
        String sourceMethod = "isPushEnabled";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return pushMgmt.isPushEnabled(applicationUniqueName);
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * enabled is a Boolean object passed on unchanged, so a null value reaches pushMgmt as is. The
     * change runs in the prepare stage like the other writes.
     */
    @Override
    public OperationResult setPushEnabled(String applicationUniqueName, Boolean enabled, TransactionDetails txDetails) throws OutOfSyncException {
        String sourceMethod = "setPushEnabled";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, sourceMethod);
                return pushMgmt.setPushEnabled(applicationUniqueName, enabled, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException(sourceMethod, e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }


    /**
     * This overload takes no TransactionDetails and runs outside any prepare stage. Both
     * unsubscribeSMS overloads log under the same name, so the log records alone do not tell them
     * apart.
     */
    @Override
    public UnsubscribeSMSModel unsubscribeSMS(String phoneNumbersencoded) throws IOException {
        String sourceMethod = "unsubscribeSMS";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return pushMgmt.unsubscribeSMS(phoneNumbersencoded);
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (IOException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Transactional overload: the phone number string and txDetails go to pushMgmt inside the
     * prepare stage, and a ProtocolFlowException comes back as an error result.
     */
    @Override
    public OperationResult unsubscribeSMS(String phoneNumbers, TransactionDetails txDetails) throws OutOfSyncException {
        String sourceMethod = "unsubscribeSMS";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, sourceMethod);
                return pushMgmt.unsubscribeSMS(phoneNumbers, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException(sourceMethod, e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Single push device lookup by application id and device id, read without a transaction.
     */
    @Override
    public PushDeviceModel getDevice(String applicationId, String deviceId) {
        String sourceMethod = "getDevice";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return pushMgmt.getDevice(applicationId, deviceId);
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Unpaged form, returning the whole device array for one application.
     */
    @Override
    public PushDeviceModel[] getDevices(String applicationId) {
        String sourceMethod = "getDevices";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return pushMgmt.getDevices(applicationId);
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Paged form with filters. Offset, size and filters are forwarded unchanged, for example
     * getDevices(app, 20, 10, filters) asks pushMgmt for offset 20 and size 10; any range checks
     * are up to pushMgmt.
     */
    @Override
    public PushResultSet getDevices(String applicationId, int offset, int size, List<String> filters) {
        String sourceMethod = "getDevices";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return pushMgmt.getDevices(applicationId, offset, size, filters);
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Paged form without filters, forwarded to a separate three-argument pushMgmt method rather
     * than to the filtered one with null.
     */
    @Override
    public PushResultSet getDevices(String applicationId, int offset, int size) {
        String sourceMethod = "getDevices";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return pushMgmt.getDevices(applicationId, offset, size);
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Passes null for userId to the four-argument delegate. The six getSubscriptions overloads
     * here call only two delegate methods: a four-argument array form and a seven-argument paged
     * form.
     */
    @Override
    public PushSubscriptionModel[] getSubscriptions(String applicationId, String tagName, String deviceId) {
        String sourceMethod = "getSubscriptions";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return pushMgmt.getSubscriptions(applicationId, tagName, deviceId, null);
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Array form with every argument supplied, forwarded as given.
     */
    @Override
    public PushSubscriptionModel[] getSubscriptions(String applicationId, String tagName, String deviceId, String userId) {
        String sourceMethod = "getSubscriptions";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return pushMgmt.getSubscriptions(applicationId, tagName, deviceId, userId);
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Full paged form, forwarded unchanged. The other paged overloads fill userId or filters with
     * null and then call this same delegate method.
     */
    @Override
    public PushResultSet getSubscriptions(String applicationId, String tagName, String deviceId, String userId, int offset, int size, List<String> filters) {
        String sourceMethod = "getSubscriptions";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return pushMgmt.getSubscriptions(applicationId, tagName, deviceId, userId, offset, size, filters);
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Paged without a userId: null goes in the userId slot while offset, size and filters are
     * kept.
     */
    @Override
    public PushResultSet getSubscriptions(String applicationId, String tagName, String deviceId, int offset, int size, List<String> filters) {
        String sourceMethod = "getSubscriptions";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return pushMgmt.getSubscriptions(applicationId, tagName, deviceId, null, offset, size, filters);
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Paged with a userId but no filters: null goes in the filters slot.
     */
    @Override
    public PushResultSet getSubscriptions(String applicationId, String tagName, String deviceId, String userId, int offset, int size) {
        String sourceMethod = "getSubscriptions";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return pushMgmt.getSubscriptions(applicationId, tagName, deviceId, userId, offset, size, null);
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Both optional slots are null. For example getSubscriptions(app, "sports", dev, 0, 50)
     * becomes pushMgmt.getSubscriptions(app, "sports", dev, null, 0, 50, null).
     */
    @Override
    public PushResultSet getSubscriptions(String applicationId, String tagName, String deviceId, int offset, int size) {
        String sourceMethod = "getSubscriptions";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return pushMgmt.getSubscriptions(applicationId, tagName, deviceId, null, offset, size, null);
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * GCM credentials are keyed by applicationId and environment, and the model is passed to
     * pushMgmt inside the prepare stage.
     */
    @Override
    public OperationResult setGCMCredentials(String applicationId, String environment, PushGCMCredentialsModel pushGCMCredentials, TransactionDetails txDetails)
            throws OutOfSyncException {
        String sourceMethod = "setGCMCredentials";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, sourceMethod);
                return pushMgmt.setGCMCredentials(applicationId, environment, pushGCMCredentials, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException(sourceMethod, e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Sends one message for the application inside the prepare stage. In auto-commit mode the
     * commit follows before this method returns.
     */
    @Override
    public OperationResult sendMessage(String applicationId, String message, TransactionDetails txDetails) throws OutOfSyncException {
        String sourceMethod = "sendMessage";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, sourceMethod);
                return pushMgmt.sendMessage(applicationId, message, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException(sourceMethod, e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * A separate delegate call from sendMessage with the same arguments. Each runs its own prepare
     * stage and logs under its own name.
     */
    @Override
    public OperationResult sendMessages(String applicationId, String message, TransactionDetails txDetails) throws OutOfSyncException {
        String sourceMethod = "sendMessages";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, sourceMethod);
                return pushMgmt.sendMessages(applicationId, message, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException(sourceMethod, e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Removes the credentials for one application and environment. Errors reported by pushMgmt
     * inside the returned result leave success true, so endPrepareWrite still reports a successful
     * prepare.
     */
    @Override
    public OperationResult deletePushCredentials(String applicationId, String environment, TransactionDetails txDetails) throws OutOfSyncException {
        String sourceMethod = "deletePushCredentials";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, sourceMethod);
                return pushMgmt.deletePushCredentials(applicationId, environment, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException(sourceMethod, e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Unlike setGCMCredentials and setWNSCredentials, the second key here is applicationUniqueName
     * rather than environment. The APNS model is forwarded unchanged.
     */
    @Override
    public OperationResult setAPNSCredentials(String applicationId, String applicationUniqueName, PushAPNSCredentialsModel pushAPNSCredentials, TransactionDetails txDetails)
            throws OutOfSyncException {
        String sourceMethod = "setAPNSCredentials";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, sourceMethod);
                return pushMgmt.setAPNSCredentials(applicationId, applicationUniqueName, pushAPNSCredentials, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException(sourceMethod, e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Keyed like setAPNSCredentials, by applicationId and applicationUniqueName, and run in its
     * own prepare stage.
     */
    @Override
    public OperationResult setMPNSCredentials(String applicationId, String applicationUniqueName, PushMPNSCredentialsModel pushMPNSCredentials, TransactionDetails txDetails)
            throws OutOfSyncException {
        String sourceMethod = "setMPNSCredentials";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, sourceMethod);
                return pushMgmt.setMPNSCredentials(applicationId, applicationUniqueName, pushMPNSCredentials, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException(sourceMethod, e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Keyed like setGCMCredentials, by applicationId and environment.
     */
    @Override
    public OperationResult setWNSCredentials(String applicationId, String environment, PushWNSCredentialsModel pushWNSCredentials, TransactionDetails txDetails)
            throws OutOfSyncException {
        String sourceMethod = "setWNSCredentials";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, sourceMethod);
                return pushMgmt.setWNSCredentials(applicationId, environment, pushWNSCredentials, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException(sourceMethod, e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * The argument order here is deviceId then tagName, the reverse of the getSubscriptions
     * overloads (tagName then deviceId), and it is passed to pushMgmt in this order.
     */
    @Override
    public OperationResult deleteSubscriptions(String applicationId, String deviceId, String tagName, TransactionDetails txDetails) throws OutOfSyncException {
        String sourceMethod = "deleteSubscriptions";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, sourceMethod);
                return pushMgmt.deleteSubscriptions(applicationId, deviceId, tagName, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException(sourceMethod, e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Deletes a push device of one application through pushMgmt. This is a different operation
     * from removeDevice, which goes through deviceMgmt.
     */
    @Override
    public OperationResult deleteDevice(String applicationId, String deviceId, TransactionDetails txDetails) throws OutOfSyncException {
        String sourceMethod = "deleteDevice";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, sourceMethod);
                return pushMgmt.deleteDevice(applicationId, deviceId, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException(sourceMethod, e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }

    }

    /**
     * Creates a tag for an application inside the prepare stage.
     */
    @Override
    public OperationResult createTag(String applicationId, String tagName, TransactionDetails txDetails) throws OutOfSyncException {
        String sourceMethod = "createTag";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, sourceMethod);
                return pushMgmt.createTag(applicationId, tagName, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException(sourceMethod, e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Tag deletion, wrapped in the same prepare stage as createTag.
     */
    @Override
    public OperationResult deleteTag(String applicationId, String tagName, TransactionDetails txDetails) throws OutOfSyncException {
        String sourceMethod = "deleteTag";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, sourceMethod);
                return pushMgmt.deleteTag(applicationId, tagName, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException(sourceMethod, e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }

    }

    /**
     * Before each read, the runtime name is set on the delegate shared by all callers of this
     * bean. Because the value is always this bean's project name, concurrent calls write the same
     * value.
     */
    @Override
    public ServerRuntimeInfo getServerInfo() throws IOException {
        String sourceMethod = "getServerInfo";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            ((ServerInfoManagementImpl) serverInfo).setRuntimeName(projectLocal.getProjectName());
            // The runtime name has to be set before this call so that the returned info reflects
            // the project name just stored.
            return serverInfo.getServerInfo();
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (IOException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * The device id string is forwarded unchanged to clientLogMgmt, and the file content is
     * returned as a String.
     */
    @Override
    public String getFile(String devid) throws IOException {
        String sourceMethod = "getFile";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return clientLogMgmt.getFile(devid);
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (IOException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Returns all applications from appMgmt while the project context is installed.
     */
    @Override
    public RalsalorApplication[] getApplications() throws IOException {
        String sourceMethod = "getApplications";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return appMgmt.getApplications();
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (IOException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Single-application lookup by name, forwarded as given.
     */
    @Override
    public RalsalorApplication getApplication(String applicationName) throws IOException {
        String sourceMethod = "getApplication";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return appMgmt.getApplication(applicationName);
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (IOException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }

    }

    /**
     * Deletion runs inside the prepare stage. In two-phase mode it stays pending until commit or
     * reject is called with the same txDetails.
     */
    @Override
    public OperationResult deleteApplication(String applicationName, TransactionDetails txDetails) throws OutOfSyncException {
        String sourceMethod = "deleteApplication";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, sourceMethod);
                return appMgmt.deleteApplication(applicationName, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException(sourceMethod, e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Deploys the application object inside the prepare stage. A RuntimeException from appMgmt
     * marks the prepare as failed, and in auto-commit mode that triggers a rollback before the
     * exception is rethrown.
     */
    @Override
    public OperationResult deployApplication(RalsalorApplication application, TransactionDetails txDetails) throws OutOfSyncException {
        String sourceMethod = "deployApplication";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, sourceMethod);
                return appMgmt.deployApplication(application, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException(sourceMethod, e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Sets the access rule for one application environment inside the prepare stage.
     */
    @Override
    public OperationResult setAccessRule(ApplicationEnvironmentId appId, ApplicationEnvironmentAccessRule accessRule, TransactionDetails txDetails) throws OutOfSyncException {
        String sourceMethod = "setAccessRule";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, sourceMethod);
                return appMgmt.setAccessRule(appId, accessRule, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException(sourceMethod, e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Sets the authenticity check rule for one application environment, using the same prepare
     * flow as setAccessRule.
     */
    @Override
    public OperationResult setAuthenticityCheckRule(ApplicationEnvironmentId appId, AuthenticityCheckRule authRule, TransactionDetails txDetails)
            throws OutOfSyncException {
        String sourceMethod = "setAuthenticityCheckRule";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, sourceMethod);
                return appMgmt.setAuthenticityCheckRule(appId, authRule, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException(sourceMethod, e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }

    }

    /**
     * Deletes one environment of an application, identified by ApplicationEnvironmentId.
     */
    @Override
    public OperationResult deleteApplicationEnvironment(ApplicationEnvironmentId appId, TransactionDetails txDetails) throws OutOfSyncException {
        String sourceMethod = "deleteApplicationEnvironment";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, sourceMethod);
                return appMgmt.deleteApplicationEnvironment(appId, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException(sourceMethod, e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Read with no transaction; the URL string comes from appMgmt.
     */
    @Override
    public String getPublishUrl(ApplicationEnvironmentId appId) throws IOException {
        String sourceMethod = "getPublishUrl";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return appMgmt.getPublishUrl(appId);
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (IOException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Array of runtime information for all applications, read without a transaction.
     */
    @Override
    public RalsalorApplicationRuntimeInformationModel[] getApplicationsRuntimeInformation() throws IOException {
        String sourceMethod = "getApplicationsRuntimeInformation";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return appMgmt.getApplicationsRuntimeInformation();
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (IOException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Runtime information for one application, looked up by name.
     */
    @Override
    public RalsalorApplicationRuntimeInformationModel getApplicationRuntimeInformation(String name) throws IOException {
        String sourceMethod = "getApplicationRuntimeInformation";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return appMgmt.getApplicationRuntimeInformation(name);
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (IOException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Only IOException has a catch here, so a RuntimeException leaves without a throwing record,
     * although the finally still restores the thread's context and logs the exit.
     */
    @Override
    public String getResolvedIosPassword(String variable) throws IOException {
        String sourceMethod = "getResolvedIosPassword";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return appMgmt.getResolvedIosPassword(variable);
        } catch (IOException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Declares no checked exception; only RuntimeException is logged before being rethrown.
     */
    @Override
    public RalsalorAdapterAdditionalInfo getAdapterAdditionalInfo(String adapterName) {
        String sourceMethod = "getAdapterAdditionalInfo";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return adapterMgmt.getAdapterAdditionalInfo(adapterName);
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Deletes the adapter by name inside the prepare stage.
     */
    @Override
    public OperationResult deleteAdapter(String adapterName, TransactionDetails txDetails) throws OutOfSyncException {
        String sourceMethod = "deleteAdapter";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, sourceMethod);
                return adapterMgmt.deleteAdapter(adapterName, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException(sourceMethod, e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Deploys the adapter data inside the prepare stage, with the same success handling as
     * deployApplication.
     */
    @Override
    public OperationResult deployAdapter(AdapterData adapter, TransactionDetails txDetails) throws OutOfSyncException {
        String sourceMethod = "deployAdapter";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, sourceMethod);
                return adapterMgmt.deployAdapter(adapter, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException(sourceMethod, e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Second phase after prepare. In auto-commit mode endPrepareWrite has already committed or
     * rolled back, so this returns null at once without locking, logging or changing the thread's
     * context. Otherwise it holds the lock for the whole stage and wraps the handler's
     * StatusMessage in a result; an OutOfSyncException is logged and rethrown.
     */
    @Override
    public OperationResult commit(TransactionDetails txDetails) throws OutOfSyncException {
        if (autoCommit) {
            return null;
        }
        String sourceMethod = "commit";
        logger.entering(sourceMethod);
        try {
            startTransactionCommitSyncStage(txDetails, sourceMethod);
            // transactionHandler is read only between the start and end of the stage, while the
            // lock keeps other stages from replacing it.
            StatusMessage result = transactionHandler.commit(txDetails);
            return new OperationResult(result, txDetails, nodeInformation);
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            endTransactionCommitSyncStage();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Mirror of commit that rolls back instead. It too returns null in auto-commit mode, because
     * the outcome was already applied in endPrepareWrite.
     */
    @Override
    public OperationResult reject(TransactionDetails txDetails) throws OutOfSyncException {
        if (autoCommit) {
            return null;
        }
        String sourceMethod = "reject";
        logger.entering(sourceMethod);
        try {
            startTransactionCommitSyncStage(txDetails, sourceMethod);
            // Uses the handler's rollback, the same call endPrepareWrite uses for a failed prepare
            // in auto-commit mode.
            StatusMessage result = transactionHandler.rollback(txDetails);
            return new OperationResult(result, txDetails, nodeInformation);
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            endTransactionCommitSyncStage();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Unlike commit and reject, this is not skipped in auto-commit mode. It runs under the lock,
     * and a failed synchronization is returned as an error result instead of being thrown.
     */
    @Override
    public OperationResult sync(TransactionDetails txDetails) {
        String sourceMethod = "sync";
        logger.entering(sourceMethod);
        try {
            startTransactionCommitSyncStage(txDetails, sourceMethod);
            StatusMessage syncStatus = null;
            // When the handler reports these details as in sync, nothing is rebuilt and an info
            // result is returned; the finally still closes the stage.
            if (transactionHandler.isInSync(txDetails)) {
                syncStatus = StatusMessage.createInfoMessage("TransactionDetails " + txDetails + " are valid");
                return new OperationResult(syncStatus, txDetails, nodeInformation);
            }
            ProjectSynchronizationBean projSync = (ProjectSynchronizationBean) RssBrokerUtils.getBeanFactory().getBean("projectSyncService");
            try {
                // The failed flag is cleared before syncing and set again only in the catch, so
                // after this call it shows whether the last sync attempt failed.
                transactionHandler.setSynchronizationFailed(false);
                projSync.sync();
                syncStatus = StatusMessage.createInfoMessage("The WL node was synchronized");
                // Clearing the sync-required flag reverses denyService. It runs only after
                // projSync.sync() has returned without an exception.
                AuthenticationFilter.setSyncRequired(false);
                // In a farm, the node registers itself with its servlet context path and true
                // after a successful sync. A failure there also lands in the catch below and marks
                // the sync as failed.
                if (RuntimeDetector.isFarm()) {
                    projSync.registerFarmNode(projectLocal.getServletContext().getContextPath(), true);
                }
                return new OperationResult(syncStatus, txDetails, nodeInformation);
            } catch (Exception e) {
                syncStatus = StatusMessage.createErrorMessage("Cannot synchronized", e);
                transactionHandler.setSynchronizationFailed(true);
                return new OperationResult(syncStatus, txDetails, nodeInformation);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            endTransactionCommitSyncStage();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Sets the sync-required flag while the project context is installed; sync clears it again
     * after a successful synchronization. No transaction or lock is involved.
     */
    @Override
    public void denyService() {
        String sourceMethod = "denyService";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            AuthenticationFilter.setSyncRequired(true);
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Test hook that drives the two-phase-commit flow into chosen failures. It prints its flags to
     * standard output and has no entering, exiting or throwing log records. With failOnlyDbMaster
     * false the injected failures apply on every node; with it true, only where
     * txDetails.isDbMaster() holds. In every other case it delegates to appMgmt inside the normal
     * prepare stage.
     */
    @Override
    public OperationResult test2PCset(String value, boolean failOnlyDbMaster, boolean failPrepare, boolean failCommit, boolean failOOS, TransactionDetails txDetails)
            throws OutOfSyncException {
        System.out.println("test2PCset: value=" + value + " failOnlyDbMaster=" + failOnlyDbMaster + " failPrepare=" + failPrepare
                + " failCommit=" + failCommit + " failOOS=" + failOOS);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, "test2PCset");
                if (!failOnlyDbMaster || txDetails.isDbMaster()) {
                    // The commit-as-out-of-sync case resets the handler to a different transaction
                    // id and returns without calling the delegate. Prepare itself completes, while
                    // the handler now holds that other id for the coming commit.
                    if (failOOS && failCommit) {   // fail commit as OOS
                        // start tx with invalid id
                        Long newTransactionId = txDetails.getPreviousTransactionId() - 1;
                        // Example: a previous id of 5 gives 4. A previous id of 0 gives -1, which
                        // is negative, so the id becomes the current id plus 11; a current id of 7
                        // gives 18.
                        if (null == newTransactionId || newTransactionId < 0L) {
                            newTransactionId = txDetails.getCurrentTransactionId() + 11;
                        }
                        transactionHandler.reset(newTransactionId);
                        // fail prepare
                        if (failPrepare) {
                            // With failPrepare also set, the failure is an error message in the
                            // result rather than an exception, so neither catch runs and success
                            // stays true for endPrepareWrite.
                            String msg = "Failing prepare, about to fail commit as OOS";
                            System.out.println(msg);
                            StatusMessage status = StatusMessage.createErrorMessage(msg);
                            return new OperationResult(status, txDetails, nodeInformation);
                        }
                        // Without failPrepare, prepare reports success as an info message and the
                        // injected failure is left for the commit.
                        String msg = "Prepare OK, about to fail commit as OOS";
                        System.out.println(msg);
                        StatusMessage status = StatusMessage.createInfoMessage(msg);
                        return new OperationResult(status, txDetails, nodeInformation);
                    }
                    // This is an out-of-sync failure at prepare time, and it is thrown rather than
                    // returned. No inner catch turns it into a result, so the exception reaches the
                    // caller after endPrepareWrite has run.
                    if (failOOS && failPrepare && !failCommit) {
                        throw new OutOfSyncException("Failed prepare out of sync to user request", txDetails, 0L);
                    }
                }
                // All five flags and txDetails are forwarded unchanged to appMgmt.
                return appMgmt.test2PCset(value, failOnlyDbMaster, failPrepare, failCommit, failOOS, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException("test2PCset", e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } finally {
            // Only the project context is restored here; exceptions pass through without being
            // logged.
            unsetProjectLocal();
        }
    }

    /**
     * Read counterpart of test2PCset. It runs in the project context with no logging and no
     * transaction.
     */
    @Override
    public String test2PCget() {
        try {
            setProjectLocal();
            return appMgmt.test2PCget();
        } finally {
            unsetProjectLocal();
        }
    }

    /**
     * Returns the CSV text produced by serverInfo, read without a transaction.
     */
    @Override
    public String getLicenseTrackerAsCSV() {
        String sourceMethod = "getLicenseTrackerAsCSV";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return serverInfo.getLicenseTrackerAsCSV();
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Returns the list of config profiles from configProfileMgmt under the project context.
     */
    @Override
    public List<ConfigProfile> getAllConfigProfiles() {
        String sourceMethod = "getAllConfigProfiles";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return configProfileMgmt.getAllConfigProfiles();
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * The primitive long id is forwarded as given, so there is no null case here.
     */
    @Override
    public ConfigProfile getConfigProfileById(long id) {
        String sourceMethod = "getConfigProfileById";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            return configProfileMgmt.getConfigProfileById(id);
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Deletes a config profile by id inside the prepare stage.
     */
    @Override
    public OperationResult deleteConfigProfile(long id, TransactionDetails txDetails) throws OutOfSyncException {
        String sourceMethod = "deleteConfigProfile";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, sourceMethod);
                return configProfileMgmt.deleteConfigProfile(id, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException(sourceMethod, e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Adds the given profile inside the prepare stage. A ProtocolFlowException comes back as an
     * error result named "addConfigProfile".
     */
    @Override
    public OperationResult addConfigProfile(ConfigProfile profile, TransactionDetails txDetails) throws OutOfSyncException {
        String sourceMethod = "addConfigProfile";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, sourceMethod);
                return configProfileMgmt.addConfigProfile(profile, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException(sourceMethod, e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Updates an existing profile using the same prepare flow as addConfigProfile.
     */
    @Override
    public OperationResult updateConfigProfile(ConfigProfile cfgProfile, TransactionDetails txDetails) throws OutOfSyncException {
        String sourceMethod = "updateConfigProfile";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, sourceMethod);
                return configProfileMgmt.updateConfigProfile(cfgProfile, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException(sourceMethod, e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Adds a beacon inside the prepare stage through beaconMgmt.
     */
    @Override
    public OperationResult addBeacon(BeaconModel beacon, TransactionDetails txDetails) throws OutOfSyncException {
        String sourceMethod = "addBeacon";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, sourceMethod);
                return beaconMgmt.addBeacon(beacon, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException(sourceMethod, e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Removal takes the whole BeaconModel rather than an id and forwards it unchanged.
     */
    @Override
    public OperationResult deleteBeacon(BeaconModel beacon, TransactionDetails txDetails) throws OutOfSyncException {
        String sourceMethod = "deleteBeacon";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, sourceMethod);
                return beaconMgmt.deleteBeacon(beacon, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException(sourceMethod, e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Adds a beacon trigger inside the prepare stage.
     */
    @Override
    public OperationResult addTrigger(BeaconTriggerModel beaconTrigger, TransactionDetails txDetails) throws OutOfSyncException {
        String sourceMethod = "addTrigger";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, sourceMethod);
                return beaconMgmt.addTrigger(beaconTrigger, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException(sourceMethod, e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Deletes a trigger, passing the whole model as deleteBeacon does.
     */
    @Override
    public OperationResult deleteTrigger(BeaconTriggerModel beaconTrigger, TransactionDetails txDetails) throws OutOfSyncException {
        String sourceMethod = "deleteTrigger";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, sourceMethod);
                return beaconMgmt.deleteTrigger(beaconTrigger, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException(sourceMethod, e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * Both arrays are forwarded to beaconMgmt as given, null or empty included, in a single
     * prepare stage for the whole batch.
     */
    @Override
    public OperationResult addAssociations(String appName, BeaconModel[] beacons, BeaconTriggerModel[] triggers, TransactionDetails txDetails) throws OutOfSyncException {
        String sourceMethod = "addAssociations";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, sourceMethod);
                return beaconMgmt.addAssociations(appName, beacons, triggers, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException(sourceMethod, e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

    /**
     * On a ProtocolFlowException the error message names the operation
     * deleteBeaconTriggerAssociation, while the log records use deleteAssociation, so a search by
     * either name finds only one of the two.
     */
    @Override
    public OperationResult deleteAssociation(String appName, BeaconTriggerAssociationModel associations, TransactionDetails txDetails) throws OutOfSyncException {
        String sourceMethod = "deleteAssociation";
        logger.entering(sourceMethod);
        try {
            setProjectLocal();
            boolean success = true;
            try {
                startWriteTransaction(txDetails, sourceMethod);
                return beaconMgmt.deleteAssociation(appName, associations, txDetails);
            } catch (ProtocolFlowException e) {
                success = false;
                return handleTwoPCException("deleteBeaconTriggerAssociation", e, txDetails);
            } catch (RuntimeException e) {
                success = false;
                throw e;
            } finally {
                endPrepareWrite(txDetails, success);
            }
        } catch (RuntimeException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } catch (OutOfSyncException e) {
            logger.throwing(sourceMethod, e);
            throw e;
        } finally {
            unsetProjectLocal();
            logger.exiting(sourceMethod);
        }
    }

}
