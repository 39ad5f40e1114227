package com.ralsalor.core.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.HttpURLConnection;

import org.junit.Test;

import com.ralsalor.common.server.jmx.api.ProjectManagementMXBean;
import com.ralsalor.common.type.OperationResult;
import com.ralsalor.common.type.TransactionDetails;
import com.ralsalor.core.auth.impl.AuthenticationFilter;
import com.ralsalor.test.TestProject;
import com.ralsalor.test.WebAppServer;
import com.ralsalor.twopc.exceptions.OutOfSyncException;

/**
 * In the standalone runtime a write operation runs as a prepared step of the runtime's
 * transaction handler and commits by itself; commit and reject have nothing left to do; sync answers for a
 * transaction in step; a transaction that does not follow the last one is refused; denyService stops the
 * serving of requests.
 */
public class TwoPhaseCommitTest {

	@Test
	public void aWriteIsPreparedAndCommittedAndAnOutOfSyncTransactionIsRefused() throws Exception {
		ProjectManagementMXBean mxbean = ProjectManagementMXBeanTest.mxbean();
		TransactionDetails tx = ProjectManagementMXBeanTest.nextTransaction();
		OperationResult result = mxbean.test2PCset("committed", false, false, false, false, tx);
		assertTrue(result.toString(), result.getStatusMessage().successful());
		assertEquals("committed", mxbean.test2PCget());
		assertEquals(Long.valueOf(tx.getCurrentTransactionId()), ProjectManagementMXBeanTest.handler().getLastEndedTransaction());
		assertNull(mxbean.commit(tx));
		assertNull(mxbean.reject(tx));
		assertTrue(mxbean.sync(tx).getStatusMessage().successful());

		TransactionDetails outOfSync = new TransactionDetails(tx.getCurrentTransactionId() + 2, tx.getCurrentTransactionId() - 1);
		try {
			mxbean.test2PCset("refused", false, false, false, false, outOfSync);
			fail("a transaction that does not follow the last one ran");
		} catch (RuntimeException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof OutOfSyncException);
		}
		assertEquals("committed", mxbean.test2PCget());
		assertEquals(Long.valueOf(tx.getCurrentTransactionId()), ProjectManagementMXBeanTest.handler().getLastEndedTransaction());

		// the same transaction again is a fault of the protocol's flow: an error, and nothing changes
		OperationResult replayed = mxbean.test2PCset("replayed", false, false, false, false, tx);
		assertEquals("Operation test2PCset failed.", replayed.getStatusMessage().getMessage());
		assertEquals("committed", mxbean.test2PCget());
	}

	/** A sync of a node out of step fails where no administration server is, and writes are refused until one succeeds. */
	@Test
	public void aFailedSyncRefusesWrites() throws Exception {
		ProjectManagementMXBean mxbean = ProjectManagementMXBeanTest.mxbean();
		mxbean.test2PCset("before", false, false, false, false, ProjectManagementMXBeanTest.nextTransaction());
		TransactionDetails tx = ProjectManagementMXBeanTest.nextTransaction();
		TransactionDetails outOfSync = new TransactionDetails(tx.getCurrentTransactionId() + 2, tx.getCurrentTransactionId() + 1);
		OperationResult synced = mxbean.sync(outOfSync);
		try {
			assertEquals("Cannot synchronized", synced.getStatusMessage().getMessage());
			mxbean.deleteConfigProfile(4711, tx);
			fail("a write ran after a failed sync");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Runtime synchronization failed."));
		} finally {
			ProjectManagementMXBeanTest.handler().setSynchronizationFailed(false);
		}
	}

	@Test
	public void denyServiceAnswersRequestsWith503() throws Exception {
		ProjectManagementMXBean mxbean = ProjectManagementMXBeanTest.mxbean();
		mxbean.denyService();
		try {
			HttpURLConnection connection = WebAppServer.open("/protected/index.html");
			assertEquals(503, connection.getResponseCode());
		} finally {
			TestProject.enter();
			AuthenticationFilter.setSyncRequired(false);
			TestProject.leave();
		}
	}
}
