package com.ralsalor.core.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.JMX;
import javax.management.ObjectName;

import org.junit.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.common.server.jmx.api.ProjectManagementMXBean;
import com.ralsalor.common.type.BeaconModel;
import com.ralsalor.common.type.BeaconTriggerAssociationModel;
import com.ralsalor.common.type.BeaconTriggerModel;
import com.ralsalor.common.type.ConfigProfile;
import com.ralsalor.common.type.OperationResult;
import com.ralsalor.common.type.ProximityState;
import com.ralsalor.common.type.TransactionDetails;
import com.ralsalor.common.type.TriggerType;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.Services;
import com.ralsalor.test.TestApplications;
import com.ralsalor.test.TestProject;
import com.ralsalor.test.WebAppServer;
import com.ralsalor.twopc.runtime.RuntimeTransactionHandler;

/**
 * Management: the start registers the runtime's MXBean in the platform MBean server, and its operations answer
 * through it; each write runs as a transaction of the runtime's handler, which commits it by itself in the
 * standalone runtime.
 */
public class ProjectManagementMXBeanTest {

	@Test
	public void theStartRegistersTheMXBean() throws Exception {
		WebAppServer.start();
		Set<ObjectName> names = ManagementFactory.getPlatformMBeanServer().queryNames(
				new ObjectName(ProjectManagementMXBean.class.getPackage().getName() + ":*"), null);
		assertFalse("registered MXBeans: " + names, names.isEmpty());
		ObjectName name = names.iterator().next();
		assertEquals("security", name.getKeyProperty("name"));
		ProjectManagementMXBean mxbean = JMX.newMXBeanProxy(ManagementFactory.getPlatformMBeanServer(), name, ProjectManagementMXBean.class);
		assertNotNull(mxbean.getAllConfigProfiles());
		// server information and the licence tracker
		assertNotNull(mxbean.getServerInfo());
		assertTrue(mxbean.getLicenseTrackerAsCSV().startsWith("Application,TargetCategory,ActiveClientDevices,ActiveAddressableDevices"));
	}

	/** Configuration profiles are added, updated and deleted, each in its own transaction. */
	@Test
	public void addsUpdatesAndDeletesAConfigProfile() throws Exception {
		ProjectManagementMXBean mxbean = mxbean();
		ConfigProfile profile = profile(4711, null, "{\"level\":\"debug\"}");
		assertTrue(mxbean.addConfigProfile(profile, nextTransaction()).getStatusMessage().successful());
		assertEquals("{\"level\":\"debug\"}", mxbean.getConfigProfileById(4711).getConfig());

		profile.setConfig("{\"level\":\"error\"}");
		profile.setPriority(3);
		assertTrue(mxbean.updateConfigProfile(profile, nextTransaction()).getStatusMessage().successful());
		assertEquals("{\"level\":\"error\"}", mxbean.getConfigProfileById(4711).getConfig());
		assertEquals(3, mxbean.getConfigProfileById(4711).getPriority());

		assertTrue(mxbean.deleteConfigProfile(4711, nextTransaction()).getStatusMessage().successful());
		assertNull(mxbean.getConfigProfileById(4711));

		// a profile without a configuration is not prepared, nor stored
		assertFalse(mxbean.addConfigProfile(profile(4713, null, null), nextTransaction()).getStatusMessage().successful());
		assertNull(mxbean.getConfigProfileById(4713));
	}

	/** A device's client log configuration is that of the profile made for the device. */
	@Test
	public void getFileAnswersTheConfigurationOfTheDevicesProfile() throws Exception {
		ProjectManagementMXBean mxbean = mxbean();
		mxbean.addConfigProfile(profile(4712, "mxbean-device", "{\"level\":\"trace\"}"), nextTransaction());
		try {
			assertEquals("{\"level\":\"trace\"}", mxbean.getFile("mxbean-device"));
			assertNull(mxbean.getFile("other-device"));
		} finally {
			mxbean.deleteConfigProfile(4712, nextTransaction());
		}
	}

	/** Beacons and triggers associated with an application, changed and deleted, as adapters read them. */
	@Test
	public void beaconsAndTriggersOfAnApplication() throws Exception {
		ProjectManagementMXBean mxbean = mxbean();
		BeaconModel beacon = new BeaconModel("B9407F30-F5F8-466E-AFF9-25556B57FE6D", 1, 2);
		BeaconTriggerModel trigger = new BeaconTriggerModel();
		trigger.setTriggerName("welcome");
		trigger.setTriggerType(TriggerType.Enter);
		trigger.setProximityState(ProximityState.Near);
		trigger.setActionPayload("{\"alert\":\"Welcome\"}");
		assertTrue(mxbean.addAssociations("mxbeanapp", new BeaconModel[] {beacon}, new BeaconTriggerModel[] {trigger}, nextTransaction())
				.getStatusMessage().successful());
		JSONObject details = beacons("mxbeanapp");
		assertEquals(1, ((JSONArray) details.get("beaconTriggerAssociations")).size());

		trigger.setProximityState(ProximityState.Immediate);
		mxbean.addTrigger(trigger, nextTransaction());
		beacon.setCustomData("{\"room\":\"hall\"}");
		mxbean.addBeacon(beacon, nextTransaction());
		details = beacons("mxbeanapp");
		assertEquals("Immediate", ((JSONObject) ((JSONArray) details.get("beaconTriggers")).get(0)).get("proximityState"));
		assertEquals("hall", ((JSONObject) ((JSONObject) ((JSONArray) details.get("beacons")).get(0)).get("customData")).get("room"));

		OperationResult deleted = mxbean.deleteAssociation("mxbeanapp",
				new BeaconTriggerAssociationModel("welcome", beacon.getUuid(), 1, 2), nextTransaction());
		assertTrue(deleted.getStatusMessage().successful());
		assertEquals(0, ((JSONArray) beacons("mxbeanapp").get("beacons")).size());
		// deleting it again changes nothing
		assertTrue(mxbean.deleteAssociation("mxbeanapp", new BeaconTriggerAssociationModel("welcome", beacon.getUuid(), 1, 2), nextTransaction())
				.getStatusMessage().successful());

		mxbean.addAssociations("mxbeanapp", new BeaconModel[] {beacon}, new BeaconTriggerModel[] {trigger}, nextTransaction());
		mxbean.deleteTrigger(trigger, nextTransaction());
		assertEquals(0, ((JSONArray) beacons("mxbeanapp").get("beaconTriggerAssociations")).size());
		mxbean.deleteBeacon(beacon, nextTransaction());
		assertEquals(0, ((JSONArray) beacons("mxbeanapp").get("beacons")).size());
	}

	private static ConfigProfile profile(long id, String device, String config) {
		ConfigProfile profile = new ConfigProfile();
		profile.setDbId(id);
		profile.setApplication("mxbeanapp");
		profile.setDevice(device);
		profile.setConfig(config);
		return profile;
	}

	/** The beacons, triggers and associations of an application, as the adapters' JavaScript API gets them. */
	private static JSONObject beacons(String application) throws Exception {
		TestProject.enter();
		try {
			return Services.getBeaconService().get(application, null).toJson();
		} finally {
			TestProject.leave();
		}
	}

	/** The runtime's MXBean, through a proxy of the platform MBean server. */
	static ProjectManagementMXBean mxbean() throws Exception {
		return TestApplications.mxbean();
	}

	static RuntimeTransactionHandler handler() throws Exception {
		TestProject.enter();
		try {
			return (RuntimeTransactionHandler) RssBrokerUtils.getBeanFactory().getBean(RuntimeTransactionHandler.BEAN_ID);
		} finally {
			TestProject.leave();
		}
	}

	/** The transaction that follows the last one the runtime ended, with this node writing the database. */
	static TransactionDetails nextTransaction() throws Exception {
		TransactionDetails tx = TestApplications.nextTransaction();
		tx.setDbMaster(true);
		return tx;
	}
}
