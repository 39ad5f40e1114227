package com.ralsalor.twopc.runtime;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.server.jmx.api.ManagementMXBean;
import com.ralsalor.common.status.CombineStatusMessage;
import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.common.type.NodeInformation;
import com.ralsalor.common.type.TransactionDetails;
import com.ralsalor.common.util.JNDIUtils;
import com.ralsalor.common.util.jmx.JMXBeanRegister;
import com.ralsalor.common.util.jmx.JMXUtil;
import com.ralsalor.common.util.jmx.MBeanConnectorFactory;
import com.ralsalor.common.util.jmx.MBeanRegisterServiceFactory;
import com.ralsalor.core.Messages;
import com.ralsalor.core.auth.impl.AuthenticationFilter;
import com.ralsalor.core.jmx.NodeInfoBean;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;
import com.ralsalor.server.util.ProjectLocal;
import com.ralsalor.twopc.exceptions.OutOfSyncException;
import com.ralsalor.twopc.exceptions.ProtocolFlowException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import javax.management.ObjectName;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Process the transaction on the runtime.
 * 
 */
public class RuntimeTransactionHandler implements IRuntimeTransactionHandler {

	/**
	 * Bean name that markSynchInProgress and markSynchronizationFailed use to look up the handler.
	 */
	public static final String BEAN_ID = "runtimeTransactionHandler";

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(
			RuntimeTransactionHandler.class,
			RalsalorLogger.MessagesBundles.CORE);

	/**
	 * 600000 ms is 600 s, or ten minutes. It is used when neither the environment nor a system
	 * property sets commitTimeout.
	 */
	private static final String COMMIT_TIMEOUT_DEFAULT = "600000";
	private final long commitTimeout;
	private final Timer timer;

	// TRANSACTION IDs
	
	/** this is the current (or last processed) transaction Id */ 
	private Long currentTransactionID = null;

	/** this is the last (or current) ended transaction Id */ 
	private Long lastEndedTransaction = null;

	// ACTIONS
	private Queue<ITransactionAction> actionsQueue = new LinkedList<ITransactionAction>();

	// STATUSES
	// If a transaction is open or if the last transaction was
	// closed (commited or rollbacked) properly
	private boolean transactionOpen = false;

	/**
	 * Armed by endPrepare and cancelled by commit, rollback and reset.
	 */
	private CommitTimeoutTask timeoutTask = null;

	// Synchronization status flags
	private boolean syncInProgress = false;
	/**
	 * Set by markSynchronizationFailed. While it is true, ensureSyncStatusIsOk throws.
	 */
	private boolean syncFailed = false;

	/**
	 * When true, start, commit, rollback, end and reset are traced to System.err.
	 */
	private boolean debug2pc = false;
    private NodeInformation nodeInformation = null;

    
    /**
     * Method called by the Spring context to set the node information to the object.
     * @param nodeInfoBean
     */
    @Autowired
    public void setNodeInfo( NodeInfoBean nodeInfoBean){
    	// nodeInformation stays null until Spring calls this, and the debug output then prints
    	// "Unknown node".
    	this.nodeInformation = nodeInfoBean.getNodeInformation();
    }
    
	/**
	 * Constructor containing a new Timer
	 */
	public RuntimeTransactionHandler() {
		// A daemon timer, so a pending commit timeout does not keep the JVM alive.
		this(new Timer("Ralsalor runtime TransactionHandler timer", true));
	}

	/**
	 * Constructor using the given timer.
	 */
	public RuntimeTransactionHandler(Timer timer) {
		
		this.timer = timer;

		//Get the commit timout value from the enviroment if it's been set, otherwise from system property.
		
		String timeout = System.getenv("commitTimeout");
		// The environment variable takes precedence over the system property. A non-numeric value
		// makes parseLong throw from the constructor.
		if (timeout == null) {
			timeout = System.getProperty("commitTimeout", COMMIT_TIMEOUT_DEFAULT);
		}
		this.commitTimeout = Long.parseLong(timeout);

		String debug = System.getenv("ibm.ralsalor.admin.debug2pc");
        if (debug == null) {
        	debug = System.getProperty("ibm.ralsalor.admin.debug2pc");
        }
        // Only the exact string "true" turns debugging on.
        debug2pc |= "true".equals(debug);
        
	}

	public void startTransaction(TransactionDetails transactionDetails) throws ProtocolFlowException, OutOfSyncException {
		debugPrint(transactionDetails, "start");

		if (null == transactionDetails) {
			throw new IllegalArgumentException("parameter cannot be null");
		}
		// Is there an open transaction in progress?
		if (transactionOpen) {
			// A new start while a transaction is still open means its commit or rollback never
			// arrived.
			throw new OutOfSyncException(
					"Received a new transaction but the previous transaction is still open. Last transaction is " + currentTransactionID + " while the newly opened transaction is " + transactionDetails.getCurrentTransactionId(),
					transactionDetails,
					currentTransactionID);
		}

		// Is the new transaction ID the same as the last executed
		// transaction?
		if (null != currentTransactionID
				&& currentTransactionID == transactionDetails
						.getCurrentTransactionId()) {

			// This is checked before the sequence test, so a replayed start is reported as a
			// protocol error rather than as out of sync.
			throw new ProtocolFlowException(
					"Received the same transaction ID twice - this should not happen. Transaction ID "
							+ transactionDetails.getCurrentTransactionId(),
					transactionDetails);
		}

		// Is it also the new transaction in the expected sequence or do we need
		// to sync?
		if (null != currentTransactionID
				&& currentTransactionID != transactionDetails
						.getPreviousTransactionId()) {
			// With no processed ID (a new handler, or after reset()), any previous ID is accepted.
			throw new OutOfSyncException(
					"The previous transaction expected is " + transactionDetails.getPreviousTransactionId() + " but we processed only " + currentTransactionID,
					transactionDetails,
					currentTransactionID);
		}

		// All is good - then we're in sync and transaction opens.
		currentTransactionID = transactionDetails.getCurrentTransactionId();
		// From here on, currentTransactionID names the open transaction.
		this.transactionOpen = true;
	}

	public void addTransactionAction(ITransactionAction action) {

		if (null == action) {
			throw new IllegalArgumentException("parameter cannot be null");
		}

		// Actions are queued whether or not a transaction is open, and they run in insertion order
		// at commit or rollback.
		actionsQueue.add(action);
	}

	public void endPrepare(TransactionDetails transactionDetails, boolean success) {
		if (null == transactionDetails) {
			throw new IllegalArgumentException("parameter cannot be null");
		}

		long timeout = transactionDetails.getCommitTimeout();
		// A zero or negative timeout from the caller falls back to the configured value. For
		// example, 0 becomes 600000 ms by default.
		if(timeout <= 0){
			timeout = commitTimeout;
		}
		
		setTimeout(timeout);
	}

	public StatusMessage commit(TransactionDetails transactionDetails) throws OutOfSyncException {
		debugPrint(transactionDetails, "commit");

		if (null == transactionDetails) {
			return StatusMessage
					.createErrorMessage("Cannot commit, transactionDetails is null");
		}

		// The timer is cancelled before any check, so even a duplicate or rejected commit stops
		// the timeout notification.
		cancelTimeoutTask();
				
		// If the transaction was not started then we may have a duplicate
		// commit.
		if (!transactionOpen) {

			// confirm that the last commit, etc was the same ID.
			transactionIDMismatch(transactionDetails, "commit");

			// It is safe to return an ok.
			return StatusMessage.createInfoMessage("Duplicate commit");

		}

		
		// Only reached with an open transaction. The commit must be for the transaction that was
		// started.
		if (null != currentTransactionID
				&& currentTransactionID != transactionDetails
						.getCurrentTransactionId()) {
			throw new OutOfSyncException(
					"Received a commit on the wrong transaction. Expected transaction is " + transactionDetails.getCurrentTransactionId() + " but we processed only " + currentTransactionID,
					transactionDetails,
					currentTransactionID);
		}
		 
		// Every queued action runs and reports its own status; a failing action does not stop the
		// later ones.
		List<StatusMessage> results = new ArrayList<StatusMessage>();

		// process the queue in FIFO order - get the first item
		while (!actionsQueue.isEmpty()) {

			// get the item
			ITransactionAction action = actionsQueue.poll();

			// is there something in the queue
			if (null != action) {
				// process the action
				StatusMessage actionStatus = action.commit();

				// record the status
				results.add(actionStatus);
			}
		}

		// With no actions, the result is a plain info message named after the phase.
		StatusMessage result = createResultMessage(results, "Commit");

		// return the final status
		if (!result.successful()) {
			// A failed commit does not end the transaction, so it stays open, and the node is
			// flagged for resync. The exception carries the last ended ID, not the current one.
			AuthenticationFilter.setSyncRequired(true);
			throw new OutOfSyncException(
					"There was an error during the rollback, the runtime is not in sync with the other nodes. Status " + result.toString(),
					transactionDetails,
					this.lastEndedTransaction);
		}
		// close the transaction
		endTransaction();
		// Only a fully successful commit records the transaction as ended.
		return result;
	}

	public StatusMessage rollback(TransactionDetails transactionDetails) throws OutOfSyncException {
		debugPrint(transactionDetails, "rollback");

		if (null == transactionDetails) {
			return StatusMessage
					.createErrorMessage("Cannot rollaback, transactionDetails is null");
		}

		// As in commit, the timeout is cancelled before any check.
		cancelTimeoutTask();
		// If the transaction was not started then we may have a duplicate
		// rollback.
		if (!transactionOpen) {

			// confirm that the last rollback, etc was the same ID.
			if ((null != currentTransactionID)
					&& (currentTransactionID != transactionDetails
							.getPreviousTransactionId())) {

				// Reached when no transaction is open and the previous ID does not match. This
				// returns only for a repeated rollback of the current ID; any other case throws.
				transactionIDMismatch(transactionDetails, "rollback");

				// It is safe to return an ok.
				return StatusMessage.createInfoMessage("Duplicate rollback");

			}
			// A rollback that arrives in sequence without an open transaction adopts the given ID.
			// It then passes the check below, runs any queued actions and ends that transaction.
			currentTransactionID = transactionDetails
					.getCurrentTransactionId();
		}
		if (null != currentTransactionID
				&& currentTransactionID != transactionDetails
						.getCurrentTransactionId()) {
			throw new OutOfSyncException(
					"Received a commit on the wrong transaction. Expected transaction is " + transactionDetails.getCurrentTransactionId() + " but we processed only " + currentTransactionID,
					transactionDetails,
					currentTransactionID);
		}
		
		// Same FIFO processing as commit, but calling rollback on each action.
		List<StatusMessage> results = new ArrayList<StatusMessage>();

		// process the queue in FIFO order - get the first item
		while (!actionsQueue.isEmpty()) {

			// get the item
			ITransactionAction action = actionsQueue.poll();

			// is there something in the queue
			if (null != action) {
				// process the action
				StatusMessage actionStatus = action.rollback();

				// record the status
				results.add(actionStatus);
			}
		}

		StatusMessage result = createResultMessage(results, "Rollback");

		// return the final status
		if (!result.successful()) {
			// As in commit, a failed rollback leaves the transaction unended and flags the node
			// for resync.
			AuthenticationFilter.setSyncRequired(true);
			throw new OutOfSyncException(
					"There was an error during the rollback, the runtime is not in sync with the other nodes. Status " + result.toString(),
					transactionDetails,
					this.lastEndedTransaction);
		}

		// close the transaction
		endTransaction();
		return result;
	}

	/**
	 * Writes straight to System.err, not through the logger, and only when debug2pc is set.
	 */
	private void debugPrint(TransactionDetails transactionDetails, String phase) {
		if (debug2pc) {
			String nd = nodeInformation == null ? "Unknown node " : nodeInformation.toString() + " ";
			
			if (transactionDetails == null){
				System.err.println(nd + phase + " transaction with null transactionDetails");
			} else {
				System.err.println(nd + phase + " transaction with the following ids: prev=" + transactionDetails.getPreviousTransactionId() + ", current=" + transactionDetails.getCurrentTransactionId());
			}
			System.err.println(nd + " runtime status: " +" last started=" + currentTransactionID + ", last ended=" + lastEndedTransaction);
		}
	}
	
	private void endTransaction() {
		if (debug2pc) {
			String nd = (nodeInformation == null) ? "Unknown node" : nodeInformation.toString();
			System.err.println(nd + " end transaction " + currentTransactionID);
		}
		// isInSync and getLastEndedTransaction report this value.
		lastEndedTransaction = currentTransactionID;
		this.transactionOpen = false;
	}

	/**
	 * The combined severity comes from StatusMessage.getFirstWorst over all results, and the
	 * children keep each individual status. An empty list gives an info message.
	 */
	private StatusMessage createResultMessage(List<StatusMessage> results, String message) {
		StatusMessage result;
		if (!results.isEmpty()) {
			CombineStatusMessage csm = new CombineStatusMessage();
			StatusMessage worstMessage = StatusMessage.getFirstWorst(results);
			csm.setSeverity(worstMessage.getSeverity());
			csm.setMessage(message);

			csm.setTimestamp(System.currentTimeMillis());
			csm.addChildren(results);
			result = csm;
		} else {
			result = StatusMessage.createInfoMessage(message);
		}
		return result;
	}

	/**
	 * Returns true only for a repeated call on the current ID. Every other case throws, so it
	 * never returns false.
	 */
	private boolean transactionIDMismatch(
			TransactionDetails transactionDetails,
			String actionType) throws OutOfSyncException {
					
			// Is there something wrong with the transaction ID - something we
			// can ignore? Like a duplicate commit?
			if (null != currentTransactionID
					&& currentTransactionID == transactionDetails
							.getCurrentTransactionId()) {
				return true;
			} else {
				// Ok there is a mess up of the actions - e.g. a commit without
				// a start - we have to go for a
				// resync.
				throw new OutOfSyncException(
						"Received a " + actionType + " but there is no open transaction. Last transaction is " + currentTransactionID + " while the commited transaction is " + transactionDetails.getCurrentTransactionId(),
						transactionDetails,
						currentTransactionID);
			}
	}

	private void setTimeout(long timeout) {
		cancelTimeoutTask();
		timeoutTask = new CommitTimeoutTask();
		// The timeout is in milliseconds, as Timer.schedule expects.
		timer.schedule(timeoutTask, timeout);
	}
	
	private void cancelTimeoutTask() {
		if(null != timeoutTask){
			timeoutTask.cancel();
			timeoutTask = null;
		}
	}

	static public class CommitStatus {
		/**
		 * Look to see if there is an overall success status.
		 */
		public boolean success = true;

		/**
		 * Look to see if there are one or more errors.
		 */
		public String errorDescription = "";

		/**
		 * Loop through the array and see all the detailed messages.
		 */
		public List<StatusMessage> actionStatuses = null;
	}

	/**
	 * Notifies the server that there has been a timeout in the 2-phase
	 * distributed commit protocol.
	 */
	class CommitTimeoutTask extends TimerTask {
		
		private ProjectLocal projectLocal;

		public CommitTimeoutTask() {
			super();
			// Captures the ProjectLocal of the thread that ran endPrepare, because run executes
			// later on the timer thread.
			this.projectLocal = ProjectLocal.get();
		}
		
		public void run() {

			final String METHOD = "CommitTimeoutTask#run";

			try {
				// For debugging purposes
				JNDIUtils.startDebugJNDILookup();

				// Restores it on the timer thread so the project name and admin bean lookups below
				// resolve to the same project.
				ProjectLocal.set(projectLocal);
				
				String contextPath = RalsalorConfiguration.getInstance().getContextPath();

				JMXBeanRegister register = MBeanRegisterServiceFactory
						.createJMXRegister(contextPath);

				String projectName = ProjectLocal.getProjectNameS();
				ObjectName managementBeanName = register.getMBeanQuery(
						ManagementMXBean.class.getPackage().getName(),
						JMXUtil.getAdminMBeanType(projectName),
						"worklightadmin");

				ManagementMXBean mbeanProxy = MBeanConnectorFactory
						.getLocalMBeanProxy(managementBeanName,
								ManagementMXBean.class);

				// Tells the admin management bean that prepare was not followed by a commit or
				// rollback in time.
				mbeanProxy.txPrepareTimeout(projectName, nodeInformation);

			} catch (Exception e) {
				logger.error(e, METHOD,
						Messages.logger.timeout_notification_error);
				// Errors are only logged, because an exception escaping a TimerTask kills the
				// timer thread and cancels the Timer.
				return;

			} finally {
				JNDIUtils.stopDebugJNDILookup();
				// Unset in finally so the shared timer thread does not keep this project for later
				// tasks.
				ProjectLocal.unset();
			}

		}
	}

	/**
	 * Clears both IDs to null, so the next start is accepted whatever previous ID it names.
	 */
	public StatusMessage reset() {
		// remove the transaction Id
		return reset(null);
	}
	
	public StatusMessage reset(Long lastTransactionId) {
		if (debug2pc) {
			String nd = (nodeInformation == null) ? "Unknown node" : nodeInformation.toString();
			System.err.println(nd + " reset with last ended transaction id " + lastTransactionId);
		}
		// Both IDs take the given value, so the next start has to name it as its previous ID.
		currentTransactionID = lastTransactionId;
		lastEndedTransaction = lastTransactionId;

		// clear the rollback queue
		this.actionsQueue.clear();

		transactionOpen = false;
		if(null != this.timeoutTask){
			this.timeoutTask.cancel();
		}
		
		return StatusMessage.createInfoMessage("Transaction handler reset");
	}

	@Override
	public synchronized void setSyncInProgress(boolean inProgress) {
		syncInProgress = inProgress;
	}
	
	public synchronized boolean isSyncInProgress() {
	    return syncInProgress;
    }
	
	public static void markSynchInProgress() {
		// Static callers reach the singleton handler through the bean factory rather than through
		// a reference.
		RuntimeTransactionHandler transactionHandler = (RuntimeTransactionHandler) RssBrokerUtils.getBeanFactory().getBean(RuntimeTransactionHandler.BEAN_ID);
		if (transactionHandler != null) {
			transactionHandler.setSyncInProgress(true);
		}
	}
	
	/**
	 * @return Long - The method returns the last ended transaction ID
	 */
    public Long getLastEndedTransaction() {
	    return this.lastEndedTransaction;
    }
	
	@Override
	public boolean isInSync(TransactionDetails transactionDetails) {
		if (null == transactionDetails) {
			throw new IllegalArgumentException("parameter cannot be null");
		}
		// In sync means no open transaction and the last ended ID matches the given current ID. A
		// handler that has never ended a transaction counts as in sync once it is closed.
		if (this.transactionOpen) {
			// if there is a transaction open, then it is not in sync
			return false;
		} else if (null != this.lastEndedTransaction
				&& this.lastEndedTransaction != transactionDetails.getCurrentTransactionId()) {
			// if the currentTransaction is not the last processed, then
			// it is out of sync
			return false;
		}
		// all good
		return true; 
	}

	@Override
	public void setSynchronizationFailed(boolean failed) {
		syncFailed = failed;
	}

	@Override
	public boolean isSynchronizationFailed() {
		return syncFailed;
	}
	
	/**
	 * The method clears the sync in progress flag and sets the sync failed flag. 
	 */
	public static void markSynchronizationFailed() {
		RuntimeTransactionHandler transactionHandler = (RuntimeTransactionHandler) RssBrokerUtils.getBeanFactory().getBean(RuntimeTransactionHandler.BEAN_ID);
		if (transactionHandler != null) {
			// In-progress is cleared first, so ensureSyncStatusIsOk reports the failure rather
			// than an in-progress sync.
			transactionHandler.setSyncInProgress(false);
			transactionHandler.setSynchronizationFailed(true);
		}
	}

	/**
	 * The method is checking the sync state flags. It can check if sync is in progress or not. If sync if failed, an exception is thrown. 
	 * 
	 * @param checkSyncInProgress Flag to check if sync is in progress. 
	 * @param msg The message to put in the exception, if an exception if thrown 
	 */
	public void ensureSyncStatusIsOk(boolean checkSyncInProgress, String msg) {
		// In-progress is checked first. With checkSyncInProgress false, only the failed flag is
		// checked.
		if (checkSyncInProgress && isSyncInProgress()) { throw new RuntimeException("@@@ Runtime synchronization in progress. " + msg); }
		if (isSynchronizationFailed()) { throw new RuntimeException("Runtime synchronization failed. " + msg); }
	}
}
