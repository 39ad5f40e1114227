package com.ralsalor.common.util.jmx;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

/**
 * The MBean types of the runtime and of its administration.
 */
public class JMXUtil {

	public static String getRuntimeMBeanType(String projectName) {
		return "RalsalorRuntime";
	}

	public static String getAdminMBeanType(String projectName) {
		return "RalsalorAdmin";
	}

	/** Whether the administration runs in this JVM, beside the runtime. */
	public static boolean isSymmetricDeployment(ObjectName adminMBeanName) {
		return !ManagementFactory.getPlatformMBeanServer().queryNames(adminMBeanName, null).isEmpty();
	}
}
