/*
 * Builds MBean object names and registers or unregisters MBeans in the JVM's platform MBean
 * server, which every instance shares through the server field. register and unregister let
 * MBeanRegistrationException through unchanged and wrap any other exception in one, so callers
 * handle a single checked type.
 */
package com.ralsalor.common.util.jmx;

import java.lang.management.ManagementFactory;

import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Registers the runtime's MBeans in the JVM's platform MBean server, under names of the form
 * package:type=TYPE,name=NAME.
 */
public class JMXBeanRegister {

	protected final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

	public ObjectName getMBeanQuery(String packageName, String type, String name) {
		return objectName(packageName + ":type=" + type + ",name=" + name);
	}

	/**
	 * A malformed name becomes an unchecked IllegalArgumentException that carries the name, so
	 * getMBeanQuery needs no throws clause.
	 */
	protected static ObjectName objectName(String name) {
		try {
			return new ObjectName(name);
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException(name, e);
		}
	}

	/** Registers the MBean and returns the name it stands under. */
	public ObjectName register(Object mbean, ObjectName name) throws MBeanRegistrationException {
		try {
			// The name that comes back can differ from the one given, since JMX lets an MBean
			// choose its own name when it is registered.
			return server.registerMBean(mbean, name).getObjectName();
		} catch (MBeanRegistrationException e) {
			throw e;
		} catch (Exception e) {
			throw new MBeanRegistrationException(e, "Cannot register " + name);
		}
	}

	public void unregister(ObjectName name) throws MBeanRegistrationException {
		try {
			server.unregisterMBean(name);
		} catch (MBeanRegistrationException e) {
			throw e;
		} catch (Exception e) {
			throw new MBeanRegistrationException(e, "Cannot unregister " + name);
		}
	}
}
