/*
 * Builds a DistributedAttributeStoreFactory through the runtime's autowiring bean factory after
 * setting the store type and session independence as system properties, so the bean sees them
 * while it is created. leave clears both and leaves the test project. keepsDeletesAndExpires
 * drives handlers for one client: set and commit, read back through a fresh handler, wait past a
 * two-second expiry, then delete and commit. Each client name carries System.nanoTime, so rows
 * from earlier runs are not read. The type names are written in mixed case, so the tests expect
 * matching that ignores case.
 */
package com.ralsalor.core.attrstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.test.TestProject;

/**
 * The attribute store keeps, deletes and expires values through DistributedAttributeStoreFactory,
 * built by the runtime's bean factory for each store type. The data grid of EXTREMESCALE and DATACACHE is
 * the ObjectGrid stand-in, named by the test settings of pom.xml.
 */
public class DistributedAttributeStoreFactoryTest {

	@After
	public void leave() {
		System.clearProperty("mfp.attrStore.type");
		System.clearProperty("mfp.session.independent");
		TestProject.leave();
	}

	private static DistributedAttributeStoreFactory factory(String type, boolean sessionIndependent) throws Exception {
		TestProject.enter();
		System.setProperty("mfp.attrStore.type", type);
		System.setProperty("mfp.session.independent", String.valueOf(sessionIndependent));
		// createBean runs autowiring and initialisation, so a refused configuration fails here as
		// a BeanCreationException.
		return ((AutowireCapableBeanFactory) RssBrokerUtils.getBeanFactory())
				.createBean(DistributedAttributeStoreFactory.class);
	}

	private static void keepsDeletesAndExpires(String type) throws Exception {
		DistributedAttributeStoreFactory factory = factory(type, true);
		String client = "client" + System.nanoTime();
		long now = System.currentTimeMillis();
		IDistributedAttributeStoreHandler handler = factory.getAttributeHandler("tenant", "app", client, 0);
		handler.set("kept", new AttributeData("value", now + 3600000, true));
		// One value expires in an hour and the other two seconds after now, so only the second
		// runs out during the test.
		handler.set("brief", new AttributeData("soon gone", now + 2000, true));
		assertTrue(handler.commit());

		assertEquals("value", factory.getAttributeHandler("tenant", "app", client, 0).get("kept").getData());
		// This sleeps until 100 ms past the short expiry: if 500 ms have gone by, it sleeps 1600
		// ms. Math.max keeps the sleep from going negative when setup took longer.
		Thread.sleep(Math.max(0, now + 2100 - System.currentTimeMillis()));
		handler = factory.getAttributeHandler("tenant", "app", client, 0);
		assertNull(handler.get("brief"));
		// An expired value is no longer returned by get but is still reported under its name among
		// the expired attributes.
		assertTrue(handler.getExpiredAttributes().containsKey("brief"));

		handler.delete("kept");
		handler.commit();
		// The deletion is visible to a new handler only after the commit above.
		assertNull(factory.getAttributeHandler("tenant", "app", client, 0).get("kept"));
	}

	@Test
	public void local() throws Exception {
		keepsDeletesAndExpires("LOCAL");
	}

	@Test
	public void database() throws Exception {
		keepsDeletesAndExpires("database");
	}

	@Test
	public void extremeScale() throws Exception {
		keepsDeletesAndExpires("ExtremeScale");
	}

	@Test
	public void dataCache() throws Exception {
		keepsDeletesAndExpires("DATACACHE");
	}

	@Test
	public void readsAValueSetAgainAfterItsDeletionBeforeTheCommit() throws Exception {
		DistributedAttributeStoreFactory factory = factory("LOCAL", true);
		String client = "client" + System.nanoTime();
		IDistributedAttributeStoreHandler handler = factory.getAttributeHandler("tenant", "app", client, 0);
		handler.set("colour", new AttributeData("red", -1L, true));
		handler.commit();
		handler = factory.getAttributeHandler("tenant", "app", client, 0);
		handler.delete("colour");
		// Within one uncommitted handler, a set that follows a delete of the same name wins over
		// the delete.
		handler.set("colour", new AttributeData("blue", -1L, true));
		assertEquals("blue", handler.get("colour").getData());
	}

	@Test
	public void refusesATypeThatConflictsWithTheSessionMode() throws Exception {
		// The three refused cases are httpsession when the store is session-independent, local
		// when it is not, and an unknown type name.
		for (Object[] conflict : new Object[][] { { "httpsession", true }, { "local", false }, { "nosuchstore", true } }) {
			try {
				factory((String) conflict[0], (Boolean) conflict[1]);
				fail(conflict[0] + " with session independence " + conflict[1] + " was accepted");
			} catch (BeanCreationException expected) {
			}
		}
	}
}
