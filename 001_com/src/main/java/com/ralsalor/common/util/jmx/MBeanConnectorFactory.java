package com.ralsalor.common.util.jmx;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.JMX;
import javax.management.ObjectName;

/**
 * Connects to MBeans of the JVM's platform MBean server.
 */
public class MBeanConnectorFactory {

	public static <T> T getLocalMBeanProxy(ObjectName name, Class<T> mxbeanInterface) {
		return JMX.newMXBeanProxy(ManagementFactory.getPlatformMBeanServer(), name, mxbeanInterface);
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
