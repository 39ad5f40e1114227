package com.ralsalor.authorization.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ralsalor.common.type.Environment;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.test.TestProject;

import org.junit.After;
import org.junit.Test;

/** The registered clients of the authorization server, kept in CLIENT_INSTANCES of the started runtime's Derby database. */
public class ClientInstanceDAOTest {

	@After
	public void leave() {
		TestProject.leave();
	}

	@Test
	public void registeredClientIsReadBackFromTheDatabaseAndAnUnknownOneIsNotFound() throws Exception {
		TestProject.enter();
		IClientInstanceDAO dao = (IClientInstanceDAO) RssBrokerUtils.getBeanFactory().getBean("clientInstanceDAO");
		byte[] key = new byte[300];
		key[299] = 7;
		dao.store(new ClientInstance("daoTestClient", "app1", "1.0", Environment.ANDROID, key, "dev1", "Nexus", "6.0"));

		ClientInstance stored = dao.loadClientInstanceFromDB("daoTestClient");
		assertEquals("app1", stored.getApplicationId());
		assertEquals(Environment.ANDROID, stored.getEnvironment());
		assertArrayEquals(key, stored.getPublicKey());
		assertEquals("dev1", stored.getDeviceId());

		assertNull(dao.getClientInstance("noSuchClient"));
		try {
			dao.loadClientInstanceFromDB("noSuchClient");
			fail("an unknown client was found");
		} catch (IClientInstanceDAO.ClientNotFoundException expected) {
		}
	}
}
