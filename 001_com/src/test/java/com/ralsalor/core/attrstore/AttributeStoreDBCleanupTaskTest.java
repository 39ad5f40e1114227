/*
 * Starts an AttributeStoreDBCleanupTask in the test project's bean context and watches the
 * attributeStoreDAO bean for rows whose expiry has passed. startTask must come first in each test:
 * it enters the test project and sets mfp.attrStore.type before afterPropertiesSet. stop destroys
 * the task and undoes both settings. gone polls the DAO because the rows disappear later, not
 * during the call that saved them.
 */
package com.ralsalor.core.attrstore;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.ralsalor.core.attrstore.db.AttributeStoreDBCleanupTask;
import com.ralsalor.core.attrstore.db.IAttributeStoreDAO;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.test.TestProject;

/** A task runs its steps on its schedule; the cleanup task deletes stale rows when the store is the database. */
public class AttributeStoreDBCleanupTaskTest {

	private AttributeStoreDBCleanupTask task;

	@After
	public void stop() {
		if (task != null) {
			task.destroy();
		}
		System.clearProperty("mfp.attrStore.type");
		TestProject.leave();
	}

	private IAttributeStoreDAO startTask(String storeType) throws Exception {
		TestProject.enter();
		System.setProperty("mfp.attrStore.type", storeType);
		task = new AttributeStoreDBCleanupTask();
		task.setStalePeriodDays(0);
		task.setDelayInSeconds(1);
		// Called by hand after the setters, as Spring would after injection, so the zero-day stale
		// period and one-second delay are in place.
		task.afterPropertiesSet();
		return (IAttributeStoreDAO) RssBrokerUtils.getBeanFactory().getBean("attributeStoreDAO");
	}

	private static boolean gone(IAttributeStoreDAO dao, String client) throws InterruptedException {
		// 50 tries of 100 ms give about five seconds, several one-second steps.
		for (int i = 0; i < 50 && dao.get("tenant", "cleanup", client) != null; i++) {
			Thread.sleep(100);
		}
		return dao.get("tenant", "cleanup", client) == null;
	}

	@Test
	public void deletesStaleRowsAtEachStep() throws Exception {
		IAttributeStoreDAO dao = startTask("database");
		dao.saveOrUpdate("tenant", "cleanup", "first", new byte[] { 1 }, System.currentTimeMillis() - 1000);
		dao.saveOrUpdate("tenant", "cleanup", "live", new byte[] { 1 }, System.currentTimeMillis() + 3600000);
		assertTrue("the first step deletes the stale row", gone(dao, "first"));
		// This row is saved after the first deletion, so only a later run can remove it, showing
		// the task repeats.
		dao.saveOrUpdate("tenant", "cleanup", "second", new byte[] { 2 }, System.currentTimeMillis() - 1000);
		assertTrue("a later step deletes the next stale row", gone(dao, "second"));
		assertNotNull("a row that has not expired stays", dao.get("tenant", "cleanup", "live"));
		dao.delete("tenant", "cleanup", "live");
	}

	@Test
	public void isNotRegisteredWhenTheStoreIsNotTheDatabase() throws Exception {
		IAttributeStoreDAO dao = startTask("local");
		dao.saveOrUpdate("tenant", "cleanup", "kept", new byte[] { 3 }, System.currentTimeMillis() - 1000);
		// 2.5 seconds spans two one-second steps; the expired row surviving shows no cleanup ran
		// for the local store.
		Thread.sleep(2500);
		assertNotNull(dao.get("tenant", "cleanup", "kept"));
		dao.delete("tenant", "cleanup", "kept");
	}
}
