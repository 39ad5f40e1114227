/*
 * Enters the test project, looks up the cluster DAO bean, and saves two singletons inside one
 * REQUIRED transaction. It then reads one back by id and checks that both appear in the persistent
 * list. A second transaction deletes both, after which lookups by id must return null.
 * TestProject.leave runs after each test.
 */
package com.ralsalor.core.clustering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.ralsalor.core.clustering.dao.IClusterSynchronizationDAO;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;
import com.ralsalor.test.TestProject;

/** Cluster singletons are saved, read, listed and deleted through the runtime's DAO on Derby. */
public class ClusterSynchronizationDAOTest {

	@After
	public void leave() {
		TestProject.leave();
	}

	@Test
	public void savesGetsListsAndDeletesSingletons() throws Exception {
		TestProject.enter();
		final IClusterSynchronizationDAO dao = (IClusterSynchronizationDAO) RssBrokerUtils.getBeanFactory().getBean("clusterSynchronizationDAO");
		// The saves run inside doInTransaction, so they take place within a transaction before the
		// reads that follow.
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Void>() {
			public Void run() {
				dao.saveSingleton(new ClusterSingletonDetails("cleanup"));
				dao.saveSingleton(new ClusterSingletonDetails("reports"));
				return null;
			}
		});
		assertEquals("cleanup", dao.getSingleton("cleanup").getSingletonId());
		List<String> ids = new ArrayList<String>();
		for (ClusterSingletonDetails singleton : dao.getPersistentSingletons()) {
			ids.add(singleton.getSingletonId());
		}
		// The check uses contains rather than an exact list, because the database may already hold
		// other singletons; the id list is the failure message.
		assertTrue(ids.toString(), ids.contains("cleanup") && ids.contains("reports"));

		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Void>() {
			public Void run() {
				dao.deleteSingleton("cleanup");
				dao.deleteSingleton("reports");
				return null;
			}
		});
		// A deleted id gives null, not an exception.
		assertNull(dao.getSingleton("cleanup"));
		assertNull(dao.getSingleton("reports"));
	}
}
