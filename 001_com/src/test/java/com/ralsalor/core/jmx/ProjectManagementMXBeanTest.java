package com.ralsalor.core.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.JMX;
import javax.management.ObjectName;

import org.junit.Test;

import com.ralsalor.common.server.jmx.api.ProjectManagementMXBean;
import com.ralsalor.test.WebAppServer;

/** Management: the start registers the runtime's MXBean in the platform MBean server, and its read operations answer. */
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
		assertEquals(0, mxbean.getAllConfigProfiles().size());
		// job 4: server information and the licence tracker
		assertNotNull(mxbean.getServerInfo());
		assertTrue(mxbean.getLicenseTrackerAsCSV().startsWith("Application,TargetCategory,ActiveClientDevices,ActiveAddressableDevices"));
		// job 3: the devices' summary
		assertEquals("{\"decommissionedDevices\":0,\"activeDevices\":0}", mxbean.getDevicesSummary());
	}
}
