/*
 * Sends status messages to a management MXBean for the current project, found through the local
 * MBean server. If the lookup or the call throws, the message goes to the server's own log
 * instead. The two string overloads build a StatusMessage from a severity name and text, then
 * delegate to the StatusMessage version.
 */
package com.ralsalor.core.jmx;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.server.jmx.api.ManagementMXBean;
import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.common.type.NodeInformation;
import com.ralsalor.common.util.jmx.JMXBeanRegister;
import com.ralsalor.common.util.jmx.JMXUtil;
import com.ralsalor.common.util.jmx.MBeanConnectorFactory;
import com.ralsalor.common.util.jmx.MBeanRegisterServiceFactory;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;
import com.ralsalor.server.util.ProjectLocal;

import javax.management.ObjectName;

public class JMXLogger {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(JMXLogger.class,
			RalsalorLogger.MessagesBundles.CORE);
	
	/**
	 * A null message is ignored. The bean name is rebuilt on each call from the context path and
	 * the thread's ProjectLocal project name.
	 */
	public static void logging(StatusMessage message) {
		if (message != null) {
			try {
				String contextPath=RalsalorConfiguration.getInstance().getContextPath();
				JMXBeanRegister register = MBeanRegisterServiceFactory.createJMXRegister(contextPath);
				String projectName=ProjectLocal.getProjectNameS();
				ObjectName managementBeanName = register.getMBeanQuery(ManagementMXBean.class.getPackage().getName(), 
						JMXUtil.getAdminMBeanType(projectName), "worklightadmin");
				ManagementMXBean mbeanProxy = MBeanConnectorFactory.getLocalMBeanProxy(managementBeanName, ManagementMXBean.class);
				// With no proxy the message is dropped; only an exception reaches the local
				// fallback.
				if (mbeanProxy != null) {
					NodeInformation nodeInfo = MBeanConnectorFactory.getNodeInformation();
					mbeanProxy.logging(projectName, message, nodeInfo);
				}
			} catch (Exception e) {
				// Maps severity to a local log level: FATAL_ERROR and ERROR to error, WARNING to
				// warn, INFO to info; other severities write nothing.
				StatusMessage.Severity severity = message.getSeverity();
				String MN = "logging";
				
				//this code is in try-catch block
				switch (severity) {
					case FATAL_ERROR:
					case ERROR:
						logger.error(MN,"logger.jmxErrorMessage", message.toString());
						break;
					case WARNING:
						logger.warn(MN, "logger.jmxWarningMessage",message.toString());
						break;
					case INFO:
						logger.info(MN, "logger.jmxInfoMessage", message.toString());
						break;
				}
			}
		}
	}
	
	/**
	 * The severity must be an exact Severity constant name such as "WARNING"; otherwise
	 * Enum.valueOf throws IllegalArgumentException before any logging.
	 */
	public static void logging(String severity, String message) {
		StatusMessage stm = StatusMessage.createStatusMessage(StatusMessage.Severity.valueOf(severity), message);
		logging(stm);
	}
	
	public static void logging(String severity, String message, Throwable t) {
		StatusMessage stm = StatusMessage.createStatusMessage(StatusMessage.Severity.valueOf(severity), message, t);
		logging(stm);
	}
}
