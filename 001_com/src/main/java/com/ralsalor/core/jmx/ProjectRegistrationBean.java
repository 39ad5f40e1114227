/*
 * Registers one project management MXBean for the current project under a runtime-typed name, and
 * later removes it. register builds the name from the configured context path and the project name
 * held in ProjectLocal, so ProjectLocal must be set first. unregister acts only after a successful
 * register and clears the stored names.
 */
package com.ralsalor.core.jmx;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.server.jmx.api.ProjectManagementMXBean;
import com.ralsalor.common.util.jmx.JMXBeanRegister;
import com.ralsalor.common.util.jmx.JMXUtil;
import com.ralsalor.common.util.jmx.MBeanRegisterServiceFactory;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;
import com.ralsalor.server.util.ProjectLocal;

import javax.management.MBeanRegistrationException;
import javax.management.ObjectName;

public class ProjectRegistrationBean {
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(ProjectRegistrationBean.class, RalsalorLogger.MessagesBundles.CORE);

	public static final String BEAN_ID = "registrationService";

	/**
	 * objectName and canonicalName stay null until register succeeds, so getCanonicalName returns
	 * null before that and after unregister.
	 */
	private ObjectName objectName;
	private JMXBeanRegister register;
	private String canonicalName;

	public ProjectRegistrationBean() {
		objectName = null;
		register = null;
		canonicalName = null;
	}

	public void register() throws MBeanRegistrationException {
		final String sourceMethod = "register";
		logger.entering(sourceMethod);
		
		try {
			String contextPath = RalsalorConfiguration.getInstance().getContextPath(); 
			register =  MBeanRegisterServiceFactory.createJMXRegister(contextPath);
			ProjectManagementMXBean mbean = new ProjectManagementMXBeanImpl();
			String projectName = ProjectLocal.getProjectNameS();
	        ObjectName registerUnder =
	        		register.getMBeanQuery(ProjectManagementMXBean.class.getPackage().getName(),
	                                      JMXUtil.getRuntimeMBeanType(projectName),  projectName);  
			// The name returned by the register, not the query passed in, is kept for unregister.
			objectName = register.register(mbean, registerUnder);
			
			canonicalName = objectName.getCanonicalName();
		} catch(RuntimeException e) {
			logger.throwing(sourceMethod, e);
			throw e;
		} catch (MBeanRegistrationException e) {
			logger.throwing(sourceMethod, e);
			throw e;
		} finally {
			logger.exiting(sourceMethod);
		}
	}
	
	public void unregister() throws MBeanRegistrationException {
		final String sourceMethod = "unregister";
		logger.entering(sourceMethod);

		try {
			// A skipped check makes unregister a no-op before register or when called twice.
			if (register != null && objectName != null) {
				register.unregister(objectName);

				objectName = null;
				canonicalName = null;
			}
		} catch(RuntimeException e) {
			logger.throwing(sourceMethod, e);
			throw e;
		} catch (MBeanRegistrationException e) {
			logger.throwing(sourceMethod, e);
			throw e;
		} finally {
			logger.exiting(sourceMethod);
		}
	}
	
	public String getCanonicalName() {
		return canonicalName;
	}
}
