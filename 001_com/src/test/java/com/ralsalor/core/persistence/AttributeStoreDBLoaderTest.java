/*
 * Checks the loader against the runtime's attribute DAO. Each step hands batchUpdate a one-change
 * log built by changes around a row built by value, then reads the row back through the DAO or
 * through the loader's own get. The test enters the test project before taking the DAO bean, and
 * the After method leaves it. The OpenJPA connection properties are set only while the loader is
 * constructed.
 */
package com.ralsalor.core.persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.Test;

import com.ibm.json.java.JSONObject;
import com.ibm.websphere.objectgrid.plugins.Loader;
import com.ibm.websphere.objectgrid.plugins.LogElement;
import com.ibm.websphere.objectgrid.plugins.LogSequence;
import com.ralsalor.core.attrstore.db.IAttributeStoreDAO;
import com.ralsalor.core.persistence.xs.AttributeStoreDBLoader;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.test.TestProject;

/**
 * The data grid's loader plug-in reads and writes the runtime's attribute rows on Derby; the test
 * plays the grid, which calls get and batchUpdate.
 */
public class AttributeStoreDBLoaderTest {

	@After
	public void leave() {
		TestProject.leave();
	}

	/**
	 * Builds the log the grid would pass to batchUpdate. Each getPendingChanges call returns a new
	 * iterator over one element with the given type, key and value.
	 */
	private static LogSequence changes(final LogElement.Type type, final String key, final Object value) {
		return new LogSequence() {
			public Iterator getPendingChanges() {
				return Arrays.<Object> asList(new LogElement() {
					public Object getKey() {
						return key;
					}

					public Object getCurrentValue() {
						return value;
					}

					public Type getType() {
						return type;
					}
				}).iterator();
			}
		};
	}

	/**
	 * Builds a row value as JSON text, with the bytes in Base64 under AttributeStore beside
	 * expiration. For example, bytes {1, 2} with 1000 give AttributeStore "AQI=" and expiration
	 * 1000.
	 */
	private static String value(byte[] data, long expiration) {
		JSONObject json = new JSONObject();
		json.put("AttributeStore", Base64.encodeBase64String(data));
		json.put("expiration", expiration);
		json.put("wl-version", "7.1.0");
		return json.toString();
	}

	@Test
	public void getsAndWritesTheRuntimesAttributeRows() throws Exception {
		TestProject.enter();
		IAttributeStoreDAO dao = (IAttributeStoreDAO) RssBrokerUtils.getBeanFactory().getBean("attributeStoreDAO");
		// Clears any row already stored for grid, app and device, so the INSERT below starts with
		// none.
		dao.delete("grid", "app", "device");
		// The properties point OpenJPA at the embedded Derby database under target/derby. The
		// finally block clears them even if the constructor throws.
		System.setProperty("openjpa.ConnectionURL", "jdbc:derby:target/derby/ralsalor");
		System.setProperty("openjpa.ConnectionDriverName", "org.apache.derby.jdbc.EmbeddedDriver");
		AttributeStoreDBLoader loader;
		try {
			loader = new AttributeStoreDBLoader();
		} finally {
			System.clearProperty("openjpa.ConnectionURL");
			System.clearProperty("openjpa.ConnectionDriverName");
		}

		// The key grid-app-device holds the grid, app and device that the DAO reads back next.
		loader.batchUpdate(null, changes(LogElement.Type.INSERT, "grid-app-device", value(new byte[] { 1, 2 }, 1000L)));
		assertArrayEquals(new byte[] { 1, 2 }, dao.get("grid", "app", "device").getSerializedAttributeStore());
		loader.batchUpdate(null, changes(LogElement.Type.UPSERT, "grid-app-device", value(new byte[] { 3 }, 2000L)));

		// Get gives one answer per key, in order: the JSON row for the stored key, and
		// KEY_NOT_FOUND for grid-app-other.
		List found = loader.get(null, Arrays.asList("grid-app-device", "grid-app-other"), false);
		JSONObject row = JSONObject.parse((String) found.get(0));
		assertArrayEquals(new byte[] { 3 }, Base64.decodeBase64((String) row.get("AttributeStore")));
		assertEquals(2000L, row.get("expiration"));
		assertSame(Loader.KEY_NOT_FOUND, found.get(1));

		loader.batchUpdate(null, changes(LogElement.Type.DELETE, "grid-app-device", null));
		assertSame(Loader.KEY_NOT_FOUND, loader.get(null, Arrays.asList("grid-app-device"), false).get(0));
		assertNull(dao.get("grid", "app", "device"));
	}
}
