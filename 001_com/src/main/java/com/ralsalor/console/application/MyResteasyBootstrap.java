package com.ralsalor.console.application;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.server.util.ProjectLocal;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.ws.rs.ext.RuntimeDelegate;

import org.jboss.resteasy.plugins.server.servlet.ResteasyBootstrap;
import org.jboss.resteasy.spi.ResteasyProviderFactory;

public class MyResteasyBootstrap extends ResteasyBootstrap {

    private static final RalsalorServerLogger logger = new RalsalorServerLogger(MyResteasyBootstrap.class, RalsalorLogger.MessagesBundles.CORE);

    /**
     * Runs the RESTEasy bootstrap with a ProjectLocal in place, taken from the
     * servlet context when none is set yet.
     */
    @Override
    public void contextInitialized(ServletContextEvent event) {

        ServletContext servletContext = event.getServletContext();

        // Set up ProjectLocal from the servlet context unless one is already
        // set; it is unset afterwards only if it was set here.
        boolean projectLocalIsSetByMe = false;
        if (!ProjectLocal.isSet()) {
            ProjectLocal projectLocal = (ProjectLocal) servletContext.getAttribute("com.ralsalor.server.bundle.project.projectlocal");
            ProjectLocal.set(projectLocal);
            projectLocalIsSetByMe = true;
        }

        try {
            super.contextInitialized(event);
            // RESTEasy made itself the JVM's JAX-RS runtime; the Wink applications beside it need Wink's header types too
            RuntimeDelegate.setInstance(new SharedRuntimeDelegate(ResteasyProviderFactory.getInstance()));
        }
        catch (Throwable e) {
            // The rest of the web application starts without the console's REST services.
            logger.errorNoExternalization(e, "contextInitialized", "The console's REST services did not start");
        }
        finally {
            if (projectLocalIsSetByMe) {
                ProjectLocal.unset();
            }
        }
    }

}
