/*
 * contextInitialized builds a chain of parts and keeps each in a field (bean context, log handler,
 * MXBean registration, servlet initializer, ILMT logger), and contextDestroyed tears them down in
 * reverse order, skipping any still null because start-up stopped before it. The ProjectLocal is
 * bound to the thread only for the length of each call and is reached afterwards through a servlet
 * context attribute. Start-up order matters: configuration, then the ProjectLocal's fields, then
 * the beans, then the parts that use them.
 */
package com.ralsalor.core.init;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.orm.jpa.JpaTemplate;

import com.ralsalor.analytics.WLJULHandler;
import com.ralsalor.common.constants.Constants;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.ilmt.RalsalorILMTLogger;
import com.ralsalor.core.jmx.ProjectRegistrationBean;
import com.ralsalor.server.bundle.api.RalsalorBundles;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;
import com.ralsalor.server.bundle.api.ServiceManager;
import com.ralsalor.server.util.ProjectLocal;

/**
 * The start of the runtime. It reads the configuration (CONFIGURATION_FILE, where a system property
 * of the same name wins), builds the project's ProjectLocal and its bean factory from the bean
 * definitions BEAN_DEFINITIONS, and runs the start-up code of the runtime's parts; at the end it
 * marks the project initialized. A failure is kept in the ProjectLocal, and the runtime's filters
 * then refuse requests.
 */
public class RalsalorContextListener implements ServletContextListener {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(RalsalorContextListener.class, RalsalorLogger.MessagesBundles.CORE);

	public static final String CONFIGURATION_FILE = "/WEB-INF/conf/ralsalor.properties";
	public static final String BEAN_DEFINITIONS = "classpath*:spring/*-beans.xml";

	private GenericXmlApplicationContext beans;
	private WLJULHandler julHandler;
	private ProjectRegistrationBean registration;
	private RalsalorServletInitializer servletInitializer;
	private RalsalorILMTLogger ilmtLogger;

	public void contextInitialized(ServletContextEvent event) {
		ServletContext context = event.getServletContext();
		// The attribute is set to FALSE before any work, so it reads false until the last step of
		// the try sets TRUE, and it stays false after any failure.
		context.setAttribute(Constants.SERVLET_INITIALIZED_ATTRIBUTE, Boolean.FALSE);
		ProjectLocal projectLocal = new ProjectLocal();
		context.setAttribute(Constants.SERVLET_PROJECT_LOCAL_ATTRIBUTE, projectLocal);
		// The finally block unsets the thread's ProjectLocal only when set returned true.
		boolean setByMe = ProjectLocal.set(projectLocal);
		try {
			RalsalorConfiguration config = new RalsalorConfiguration(readConfiguration(context), context.getContextPath());
			// A context path of "/security" gives the project name "security"; the root context ""
			// stays "".
			projectLocal.setProjectName(context.getContextPath().replaceFirst("^/", ""));
			projectLocal.setRalsalorConfig(config);
			projectLocal.setServletContext(context);
			projectLocal.setRalsalorBundles(new RalsalorBundles(context, Thread.currentThread().getContextClassLoader()));
			projectLocal.setSMCommonState(new ServiceManager.CommonState());
			String standalone = config.getString(Constants.ENABLE_STANDALONE_RUNTIME);
			// The configured value becomes a system property only when the environment has no
			// variable of that name; a missing configuration value changes nothing.
			if (standalone != null && System.getenv(Constants.ENABLE_STANDALONE_RUNTIME) == null) {
				System.setProperty(Constants.ENABLE_STANDALONE_RUNTIME, standalone);
			}

			beans = new GenericXmlApplicationContext();
			// addLast gives the configuration the lowest precedence, so the environment's existing
			// property sources are searched first when placeholders are resolved.
			beans.getEnvironment().getPropertySources().addLast(new PropertiesPropertySource("ralsalor", config.getAllProperties()));
			beans.load(BEAN_DEFINITIONS);
			// the beans reach the factory through the ProjectLocal while they are built
			projectLocal.setCoreBeanFactory(beans.getDefaultListableBeanFactory());
			// If refresh fails, every later field stays null and contextDestroyed skips those
			// parts, though the bean context is still closed.
			beans.refresh();
			// The JPA template is optional; without that bean the ProjectLocal holds none.
			if (beans.containsBean("jpaTemplate")) {
				projectLocal.setJpaTemplate((JpaTemplate) beans.getBean("jpaTemplate"));
			}

			julHandler = new WLJULHandler();
			// The handler sits on the root logger, so it gets every record that propagates up;
			// contextDestroyed removes this same instance.
			Logger.getLogger("").addHandler(julHandler);
			// the runtime's MXBean goes into the MBean server before the administration server is asked to sync
			registration = (ProjectRegistrationBean) beans.getBean("registrationService");
			registration.register();
			servletInitializer = new RalsalorServletInitializer();
			servletInitializer.initialize(context);
			ilmtLogger = new RalsalorILMTLogger();
			ilmtLogger.startUp(config, context);

			context.setAttribute(Constants.SERVLET_INITIALIZED_ATTRIBUTE, Boolean.TRUE);
		} catch (Throwable t) {
			// Throwable includes Errors; nothing is rethrown, so the method returns normally and
			// the failure lives only in the ProjectLocal and the log.
			projectLocal.setContextInitException(t);
			logger.errorNoExternalization(t, "contextInitialized", "The runtime " + context.getContextPath() + " did not start");
		} finally {
			if (setByMe) {
				ProjectLocal.unset();
			}
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
		ServletContext context = event.getServletContext();
		// The returned flag plays the same role as setByMe in contextInitialized.
		boolean setByMe = ProjectLocal.servletInit(context);
		try {
			if (ilmtLogger != null) {
				ilmtLogger.shutDown();
			}
			if (servletInitializer != null) {
				servletInitializer.uninitialize(context);
			}
			// uninitialize unregisters the MXBean too; a second unregister does nothing
			if (registration != null) {
				registration.unregister();
			}
			if (julHandler != null) {
				Logger.getLogger("").removeHandler(julHandler);
			}
		} catch (Exception e) {
			// An exception skips the teardown steps after it, but the finally block still closes
			// the beans and removes both attributes.
			logger.errorNoExternalization(e, "contextDestroyed", "The runtime " + context.getContextPath() + " did not stop cleanly");
		} finally {
			if (beans != null) {
				beans.close();
			}
			if (setByMe) {
				ProjectLocal.unset();
			}
			// The attributes go last, after the beans are closed and the thread is unbound.
			context.removeAttribute(Constants.SERVLET_INITIALIZED_ATTRIBUTE);
			context.removeAttribute(Constants.SERVLET_PROJECT_LOCAL_ATTRIBUTE);
		}
	}

	private static Properties readConfiguration(ServletContext context) throws IOException {
		Properties properties = new Properties();
		InputStream in = context.getResourceAsStream(CONFIGURATION_FILE);
		if (in == null) {
			// getResourceAsStream gives null for a missing file; the IOException is caught by
			// contextInitialized and kept as the start-up failure.
			throw new IOException("The configuration file " + CONFIGURATION_FILE + " is missing");
		}
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		return properties;
	}
}
