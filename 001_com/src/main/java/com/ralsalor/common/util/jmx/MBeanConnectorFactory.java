package com.ralsalor.common.util.jmx;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.JMX;
import javax.management.ObjectName;

import com.ralsalor.common.type.NodeInformation;

/**
 * Connects to MBeans of the JVM's platform MBean server.
 */
public class MBeanConnectorFactory {

	public static <T> T getLocalMBeanProxy(ObjectName name, Class<T> mxbeanInterface) {
		return JMX.newMXBeanProxy(ManagementFactory.getPlatformMBeanServer(), name, mxbeanInterface);
	}

	/**
	 * The node this JVM runs on: the JVM's runtime name as the server, the host as the node and the cell.
	 */
	public static NodeInformation getNodeInformation() throws java.net.UnknownHostException {
		String host = java.net.InetAddress.getLocalHost().getHostName();
		return new NodeInformation(ManagementFactory.getRuntimeMXBean().getName(), host, host);
	}

	/**
	 * The administration's MBean of that package and type as registered in this JVM; the given
	 * name when none is.
	 */
	public static ObjectName getAdminServiceMBean(String packageName, String type, ObjectName name) {
		Set<ObjectName> found = ManagementFactory.getPlatformMBeanServer().queryNames(
				JMXBeanRegister.objectName(packageName + ":type=" + type + ",*"), null);
		return found.isEmpty() ? name : found.iterator().next();
	}
}
