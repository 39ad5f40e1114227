/*
 * Sends status messages to the project's management MBean, which is found through a JMX query
 * built from the configured context path and the current project name, and passes this node's
 * information along with each message. If the lookup or the call throws, the message goes to the
 * local server logger instead, at a level matching its severity. A null message is ignored, and
 * the two string overloads only wrap their arguments in a StatusMessage before delegating.
 */
package com.ralsalor.server.util;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.server.jmx.api.ManagementMXBean;
import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.common.type.NodeInformation;
import com.ralsalor.common.util.jmx.JMXBeanRegister;
import com.ralsalor.common.util.jmx.JMXUtil;
import com.ralsalor.common.util.jmx.MBeanConnectorFactory;
import com.ralsalor.common.util.jmx.MBeanRegisterServiceFactory;
import com.ralsalor.extension.api.Messages;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import javax.management.ObjectName;

public class JMXLogger {
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(JMXLogger.class, RalsalorLogger.MessagesBundles.EXTENSION_API);
	
	public static void logging(StatusMessage message) {
		if (message == null)
			return;
		try {
			String contextPath = RalsalorConfiguration.getInstance().getContextPath(); 
			JMXBeanRegister register = MBeanRegisterServiceFactory.createJMXRegister(contextPath);
			String projectName = ProjectLocal.getProjectNameS();
			// The query combines the management interface's package name with an admin MBean type
			// derived from the project name.
			ObjectName managementBeanName = register.getMBeanQuery(ManagementMXBean.class.getPackage().getName(), JMXUtil.getAdminMBeanType(projectName), "worklightadmin");
			ManagementMXBean mbeanProxy = MBeanConnectorFactory.getLocalMBeanProxy(managementBeanName, ManagementMXBean.class);
			// When no proxy is found, the message is dropped silently and the local fallback below
			// is not used.
			if (mbeanProxy != null) {
				NodeInformation nodeInfo = MBeanConnectorFactory.getNodeInformation();
				mbeanProxy.logging(projectName, message, nodeInfo);											
			}
		} catch(Exception e) {
			// Any exception from the steps above lands here; severities other than the four listed
			// cases produce no log entry at all.
			switch(message.getSeverity()) {
			case FATAL_ERROR:
			case ERROR:
				logger.error("logging", Messages.logger.jmxErrorMessage, message.toString());
				break;
			case WARNING:
				logger.warn("logging", Messages.logger.jmxWarningMessage, message.toString());
				break;
			case INFO:
				logger.info("logging", Messages.logger.jmxInfoMessage, message.toString());
				break;
			}									
		}
	}

	public static void logging(StatusMessage.Severity severity, String message) {
		StatusMessage stm = StatusMessage.createStatusMessage(severity, message);
		logging(stm);		
	}
	
	public static void logging(StatusMessage.Severity severity, String message, Throwable t) {
		StatusMessage stm = StatusMessage.createStatusMessage(severity, message, t);
		logging(stm);		
	}	
}
