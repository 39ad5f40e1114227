/*
 * Checks device management through the project MXBean. enableTracking enters the test project,
 * saves the current device tracking flag and switches tracking on; restoreTracking puts the saved
 * flag back after each test. recordDevices records two devices through the platform usage service
 * and then leaves the project. The MXBean calls come after that, each change with a fresh
 * transaction id from ProjectManagementMXBeanTest. one() asserts that a search found exactly one
 * device and returns it. The disabled-device test deploys an application, calls it through
 * TestClient, disables its device through the MXBean, and then removes the device and the
 * application.
 */
package com.ralsalor.core.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;

import com.ralsalor.common.server.jmx.api.ProjectManagementMXBean;
import com.ralsalor.common.type.DeviceApplicationStatus;
import com.ralsalor.common.type.DeviceModel;
import com.ralsalor.common.type.DeviceModelWrapper;
import com.ralsalor.common.type.DeviceSearchCriteria;
import com.ralsalor.common.type.DeviceStatus;
import com.ralsalor.core.util.Services;
import com.ralsalor.integration.services.impl.PlatformUsageServiceImpl;
import com.ralsalor.test.TestApplications;
import com.ralsalor.test.TestClient;
import com.ralsalor.test.TestProject;

/**
 * Devices that the runtime recorded, as its platform usage service records them when
 * device tracking is on, are listed and searched by friendly name and user id, change their status and that of
 * an application on them, and are removed, through the MXBean. A device disabled there is refused by AuthenticationFilter
 * with the message of the bundle userFacingMessages.
 */
public class DeviceManagementTest {

	/**
	 * Stays null in a test that never calls enableTracking, and then restoreTracking leaves the
	 * flag alone.
	 */
	private PlatformUsageServiceImpl service;
	/**
	 * The tracking flag as it was before this test, restored afterwards.
	 */
	private boolean tracking;

	private void enableTracking() throws Exception {
		TestProject.enter();
		service = (PlatformUsageServiceImpl) Services.getPlatformUsageService();
		tracking = service.deviceTrackingEnabled();
		service.setDeviceTrackingEnabled(true);
	}

	/** Records two devices the way the runtime does when device tracking is on. */
	private void recordDevices() throws Exception {
		enableTracking();
		// The device id, OS version, model and environment; the asserts below read back "Nexus 5"
		// under Android and "8.1" under iphone.
		service.logDeviceInfo("mx-device-1", "4.4", "Nexus 5", "android");
		service.logDeviceInfo("mx-device-2", "8.1", "iPhone 6", "iphone");
		service.updateFriendlyNameByDeviceId("mx-device-1", "Kitchen Tablet");
		service.saveInternalUserId("mx-device-2", "alice.mxbean");
		service.saveGadgetDeviceAssociation("mx-device-1", "mxbeanapp");
		TestProject.leave();
	}

	@After
	public void restoreTracking() throws Exception {
		if (service != null) {
			service.setDeviceTrackingEnabled(tracking);
		}
	}

	@Test
	public void listsSearchesChangesAndRemovesDevices() throws Exception {
		recordDevices();
		ProjectManagementMXBean mxbean = ProjectManagementMXBeanTest.mxbean();
		// The lower-case "kitchen" finds the friendly name "Kitchen Tablet", and the device has
		// one application, mxbeanapp.
		DeviceModel kitchen = one(mxbean.getDevicesBy(new DeviceSearchCriteria("kitchen", null, 10)));
		assertEquals("mx-device-1", kitchen.getId());
		assertEquals(DeviceStatus.ACTIVE, kitchen.getStatus());
		assertEquals("mxbeanapp", kitchen.getApplications().get(0).getAppName());
		// "ALICE.mx" finds the user id alice.mxbean, so the match ignores case.
		assertEquals("mx-device-2", one(mxbean.getDevicesBy(new DeviceSearchCriteria("ALICE.mx", null, 10))).getId());
		// No name and a limit of 0 list every device; the count is at least 2 because other tests
		// may have recorded devices too.
		DeviceModelWrapper all = mxbean.getDevicesBy(new DeviceSearchCriteria(null, null, 0));
		assertTrue(all.getTotalDeviceCount() >= 2);
		// The environment was recorded as "android"; the query with "Android" still finds its
		// model.
		assertTrue(mxbean.getDeviceModelsForEnvironment("Android").contains("Nexus 5"));
		assertTrue(mxbean.getOSListForEnvironment("iphone").contains("8.1"));

		// Each changing call takes a new transaction id from nextTransaction.
		assertTrue(mxbean.changeDeviceStatus("mx-device-1", DeviceStatus.DISABLED, ProjectManagementMXBeanTest.nextTransaction())
				.getStatusMessage().successful());
		assertTrue(mxbean.changeDeviceApplicationStatus("mx-device-1", "mxbeanapp", DeviceApplicationStatus.DISABLED,
				ProjectManagementMXBeanTest.nextTransaction()).getStatusMessage().successful());
		kitchen = one(mxbean.getDevicesBy(new DeviceSearchCriteria("kitchen", null, 10)));
		assertEquals(DeviceStatus.DISABLED, kitchen.getStatus());
		assertEquals(DeviceApplicationStatus.DISABLED, kitchen.getApplications().get(0).getStatus());
		// The summary is JSON text that includes a decommissionedDevices count.
		assertTrue(mxbean.getDevicesSummary().contains("\"decommissionedDevices\":"));

		for (String device : new String[] {"mx-device-1", "mx-device-2"}) {
			assertTrue(mxbean.removeDevice(device, ProjectManagementMXBeanTest.nextTransaction()).getStatusMessage().successful());
		}
		// After both removals, neither search finds a device.
		assertEquals(0, mxbean.getDevicesBy(new DeviceSearchCriteria("kitchen", null, 10)).getTotalDeviceCount());
		assertEquals(0, mxbean.getDevicesBy(new DeviceSearchCriteria("alice.mx", null, 10)).getTotalDeviceCount());
	}

	@Test
	public void aDisabledDeviceIsRefusedThroughTheGadgetApi() throws Exception {
		TestApplications.deploy("disabledapp");
		enableTracking();
		// The project is left before the client's requests, with tracking still switched on.
		TestProject.leave();
		TestClient client = new TestClient("disabledapp");
		String init = "/apps/services/api/disabledapp/android/init";
		// The first init passes and records the device that the MXBean disables next.
		assertEquals(client.body, 200, client.send(init).getResponseCode());
		ProjectManagementMXBean mxbean = ProjectManagementMXBeanTest.mxbean();
		assertTrue(mxbean.changeDeviceStatus("device-disabledapp", DeviceStatus.DISABLED, ProjectManagementMXBeanTest.nextTransaction())
				.getStatusMessage().successful());
		assertEquals(client.body, 403, client.send(init).getResponseCode());
		// The refusal names wl_remoteDisableRealm and carries the user-facing message.
		assertTrue(client.body, client.body.contains("{\"WL-Authentication-Failure\":{\"wl_remoteDisableRealm\":{\"message\":\"This device has been disabled.\"}}}"));
		// Removing the device and deleting the application leave nothing behind for a later run.
		assertTrue(mxbean.removeDevice("device-disabledapp", ProjectManagementMXBeanTest.nextTransaction()).getStatusMessage().successful());
		TestApplications.assertSuccess(mxbean.deleteApplication("disabledapp", ProjectManagementMXBeanTest.nextTransaction()));
	}

	@Test
	public void aNameSearchTakesAtMostAHundredDevices() throws Exception {
		try {
			// 101 is one over the limit of 100, and the search fails with an IOException before
			// returning anything.
			ProjectManagementMXBeanTest.mxbean().getDevicesBy(new DeviceSearchCriteria("kitchen", null, 101));
			fail("a search of 101 devices ran");
		} catch (IOException e) {
			assertEquals("limit query parameter may not exceed 100", e.getMessage());
		}
	}

	/**
	 * Asserts exactly one match and returns it; if there are more or none, the test fails.
	 */
	private static DeviceModel one(DeviceModelWrapper found) {
		assertEquals(1, found.getTotalDeviceCount());
		return found.getDevices().get(0);
	}
}
