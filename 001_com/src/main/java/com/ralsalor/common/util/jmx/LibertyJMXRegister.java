package com.ralsalor.common.util.jmx;

import javax.management.ObjectName;

/**
 * The register of a Liberty server; in a Liberty collective the administration's MBeans are
 * reached through the collective controller.
 */
public class LibertyJMXRegister extends JMXBeanRegister {

	public ObjectName getControllerMBeanQuery(String packageName, String type, String name) {
		return objectName(packageName + ":type=" + type + ",name=" + name + ",location=controller");
	}
}
