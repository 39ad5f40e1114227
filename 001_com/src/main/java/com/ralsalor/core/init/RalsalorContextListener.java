package com.ralsalor.core.init;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.orm.jpa.JpaTemplate;
import org.springframework.util.ClassUtils;

import com.ralsalor.common.constants.Constants;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.server.bundle.api.RalsalorBundles;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;
import com.ralsalor.server.bundle.api.ServiceManager;
import com.ralsalor.server.util.ProjectLocal;

/**
 * The start of the runtime. It reads the configuration (CONFIGURATION_FILE, where a system property
 * of the same name wins), builds the project's ProjectLocal and its bean factory from the bean
 * definitions BEAN_DEFINITIONS, and runs the start-up code of the runtime's parts; at the end it
 * marks the project initialized. A failure is kept in the ProjectLocal, and the runtime's filters
 * then refuse requests. Parts that are not in the build yet (the README's "Not yet in the build")
 * are skipped with a warning: their bean definitions and their start-up code.
 */
public class RalsalorContextListener implements ServletContextListener {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(RalsalorContextListener.class, RalsalorLogger.MessagesBundles.CORE);

	public static final String CONFIGURATION_FILE = "/WEB-INF/conf/ralsalor.properties";
	public static final String BEAN_DEFINITIONS = "classpath*:spring/*-beans.xml";

	private GenericXmlApplicationContext beans;
	private Handler julHandler;
	private Object registration;
	private Object servletInitializer;
	private Object ilmtLogger;

	public void contextInitialized(ServletContextEvent event) {
		ServletContext context = event.getServletContext();
		context.setAttribute(Constants.SERVLET_INITIALIZED_ATTRIBUTE, Boolean.FALSE);
		ProjectLocal projectLocal = new ProjectLocal();
		context.setAttribute(Constants.SERVLET_PROJECT_LOCAL_ATTRIBUTE, projectLocal);
		boolean setByMe = ProjectLocal.set(projectLocal);
		try {
			RalsalorConfiguration config = new RalsalorConfiguration(readConfiguration(context), context.getContextPath());
			projectLocal.setProjectName(context.getContextPath().replaceFirst("^/", ""));
			projectLocal.setRalsalorConfig(config);
			projectLocal.setServletContext(context);
			projectLocal.setRalsalorBundles(new RalsalorBundles(context, Thread.currentThread().getContextClassLoader()));
			projectLocal.setSMCommonState(new ServiceManager.CommonState());
			String standalone = config.getString(Constants.ENABLE_STANDALONE_RUNTIME);
			if (standalone != null && System.getenv(Constants.ENABLE_STANDALONE_RUNTIME) == null) {
				System.setProperty(Constants.ENABLE_STANDALONE_RUNTIME, standalone);
			}

			beans = new GenericXmlApplicationContext();
			beans.getEnvironment().getPropertySources().addLast(new PropertiesPropertySource("ralsalor", config.getAllProperties()));
			beans.load(BEAN_DEFINITIONS);
			removeBeansNotInBuild(beans.getDefaultListableBeanFactory());
			// the beans reach the factory through the ProjectLocal while they are built
			projectLocal.setCoreBeanFactory(beans.getDefaultListableBeanFactory());
			beans.refresh();
			if (beans.containsBean("jpaTemplate")) {
				projectLocal.setJpaTemplate((JpaTemplate) beans.getBean("jpaTemplate"));
			}

			julHandler = (Handler) newPart("com.ralsalor.analytics.WLJULHandler");
			if (julHandler != null) {
				Logger.getLogger("").addHandler(julHandler);
			}
			// the runtime's MXBean goes into the MBean server before the administration server is asked to sync
			registration = beans.containsBean("registrationService") ? beans.getBean("registrationService") : null;
			call(registration, "register");
			servletInitializer = newPart("com.ralsalor.core.init.RalsalorServletInitializer");
			call(servletInitializer, "initialize", context);
			ilmtLogger = newPart("com.ralsalor.core.ilmt.RalsalorILMTLogger");
			call(ilmtLogger, "startUp", config, context);

			context.setAttribute(Constants.SERVLET_INITIALIZED_ATTRIBUTE, Boolean.TRUE);
		} catch (Throwable t) {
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
		boolean setByMe = ProjectLocal.servletInit(context);
		try {
			call(ilmtLogger, "shutDown");
			call(servletInitializer, "uninitialize", context);
			// uninitialize unregisters the MXBean too; a second unregister does nothing
			call(registration, "unregister");
			if (julHandler != null) {
				Logger.getLogger("").removeHandler(julHandler);
			}
		} catch (Exception e) {
			logger.errorNoExternalization(e, "contextDestroyed", "The runtime " + context.getContextPath() + " did not stop cleanly");
		} finally {
			if (beans != null) {
				beans.close();
			}
			if (setByMe) {
				ProjectLocal.unset();
			}
			context.removeAttribute(Constants.SERVLET_INITIALIZED_ATTRIBUTE);
			context.removeAttribute(Constants.SERVLET_PROJECT_LOCAL_ATTRIBUTE);
		}
	}

	private static Properties readConfiguration(ServletContext context) throws IOException {
		Properties properties = new Properties();
		InputStream in = context.getResourceAsStream(CONFIGURATION_FILE);
		if (in == null) {
			throw new IOException("The configuration file " + CONFIGURATION_FILE + " is missing");
		}
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		return properties;
	}

	private static void removeBeansNotInBuild(DefaultListableBeanFactory factory) {
		for (String name : factory.getBeanDefinitionNames()) {
			String className = factory.getBeanDefinition(name).getBeanClassName();
			if (className != null && !ClassUtils.isPresent(className, factory.getBeanClassLoader())) {
				logger.warnNoExternalization("removeBeansNotInBuild", "The bean " + name + " is left out: its class " + className + " is not in the build");
				factory.removeBeanDefinition(name);
			}
		}
	}

	private static Object newPart(String className) throws Exception {
		if (!ClassUtils.isPresent(className, RalsalorContextListener.class.getClassLoader())) {
			logger.warnNoExternalization("newPart", "The start-up of " + className + " is left out: the class is not in the build");
			return null;
		}
		return Class.forName(className).newInstance();
	}

	/** Calls the public method of that name and argument count on a part that is in the build. */
	private static void call(Object part, String methodName, Object... arguments) throws Exception {
		if (part == null) {
			return;
		}
		for (Method method : part.getClass().getMethods()) {
			if (method.getName().equals(methodName) && method.getParameterTypes().length == arguments.length) {
				try {
					method.invoke(part, arguments);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
				}
				return;
			}
		}
	}
}
