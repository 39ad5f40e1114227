/*
 * Checks the runtime's lifecycle. It uses the shared server from WebAppServer, and startAnother
 * starts further copies on new servers with their own Derby directories. The shared start must
 * leave the project marked initialized with its beans in the servlet context, and a servlet added
 * afterwards checks what a request thread sees. startAnother sets the database directory and dev
 * mode through system properties for the duration of the start only. Stopping one copy must close
 * its data source. A copy started with dev mode off on a new database must stay uninitialized, yet
 * still serve requests.
 */
package com.ralsalor.core.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

import com.ralsalor.common.constants.Constants;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;
import com.ralsalor.server.util.ProjectLocal;
import com.ralsalor.test.WebAppServer;

/** The runtime starts and stops cleanly; the project is marked initialized; requests carry ProjectLocal. */
public class RalsalorContextListenerTest {

	@Test
	public void startBuildsTheProjectAndEachRequestCarriesIt() throws Exception {
		WebAppContext context = WebAppServer.start();
		ServletContext servletContext = context.getServletContext();
		// The listener stores the initialized flag and the ProjectLocal in servlet-context
		// attributes, which the checks below read back.
		assertEquals(Boolean.TRUE, servletContext.getAttribute(Constants.SERVLET_INITIALIZED_ATTRIBUTE));
		ProjectLocal projectLocal = (ProjectLocal) servletContext.getAttribute(Constants.SERVLET_PROJECT_LOCAL_ATTRIBUTE);
		assertEquals("security", projectLocal.getProjectName());
		assertEquals("/security", projectLocal.getRalsalorConfig().getContextPath());
		assertNotNull(projectLocal.getCoreBeanFactory().getBean("clusterSynchronizationDAO"));
		assertNotNull(projectLocal.getJpaTemplate());

		// The probe is added after the start and reads the statics from inside a request;
		// "security httpsession" is the project name followed by the configured attribute store
		// type.
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				RalsalorConfiguration config = RalsalorConfiguration.getInstance();
				resp.getWriter().print(ProjectLocal.getProjectNameS() + " " + (config == null ? null : config.getString("mfp.attrStore.type")));
			}
		}), "/projectLocalProbe");
		HttpURLConnection connection = WebAppServer.open("/projectLocalProbe");
		assertEquals("security httpsession", WebAppServer.body(connection));
	}

	/** Starts the web application once more, under another context path, on its own new database. */
	private static WebAppContext startAnother(Server server, String contextPath, String devMode) throws Exception {
		WebAppContext context = new WebAppContext("001_com/src/main/webapp", contextPath);
		// Parent-first class loading lets the web application load classes from the test's class
		// path.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		// substring(1) drops the leading slash, so "/stopped" uses target/derby-stopped; deleting
		// it first gives each start an empty database.
		File database = new File("target/derby-" + contextPath.substring(1));
		FileUtils.deleteDirectory(database);
		System.setProperty("mfp.db.directory", database.getPath());
		System.setProperty("mfp.dev.mode", devMode);
		try {
			server.start();
		} finally {
			// The properties are cleared whether the start succeeds or throws, so they do not
			// reach later starts in the same JVM.
			System.clearProperty("mfp.db.directory");
			System.clearProperty("mfp.dev.mode");
		}
		return context;
	}

	@Test
	public void stopClosesTheBeansAndTheirDatabase() throws Exception {
		// Port 0 makes the server pick a free port.
		Server server = new Server(0);
		ServletContext servletContext = startAnother(server, "/stopped", "true").getServletContext();
		assertEquals(Boolean.TRUE, servletContext.getAttribute(Constants.SERVLET_INITIALIZED_ATTRIBUTE));
		ProjectLocal projectLocal = (ProjectLocal) servletContext.getAttribute(Constants.SERVLET_PROJECT_LOCAL_ATTRIBUTE);
		DataSource dataSource = (DataSource) projectLocal.getCoreBeanFactory().getBean("ralsalorDataSource");
		// A first connection is opened and closed to show that the data source works before the
		// stop.
		dataSource.getConnection().close();

		server.stop();
		try {
			// After the stop, getConnection must throw SQLException; if it returns, the test
			// fails.
			dataSource.getConnection();
			fail("the runtime's database is still open after the stop");
		} catch (SQLException expected) {
		}
	}

	@Test
	public void aDatabaseWithoutTheRuntimesSchemaVersionLeavesTheProjectUninitialized() throws Exception {
		Server server = new Server(0);
		try {
			ServletContext servletContext = startAnother(server, "/production", "false").getServletContext();
			// The same kind of new database that the dev-mode test above initializes leaves the
			// project uninitialized here, with dev mode off, and the cause is kept as
			// contextInitException.
			assertEquals(Boolean.FALSE, servletContext.getAttribute(Constants.SERVLET_INITIALIZED_ATTRIBUTE));
			ProjectLocal projectLocal = (ProjectLocal) servletContext.getAttribute(Constants.SERVLET_PROJECT_LOCAL_ATTRIBUTE);
			assertTrue(String.valueOf(projectLocal.getContextInitException()),
					ExceptionUtils.getStackTrace(projectLocal.getContextInitException()).contains("DB version mismatch"));
			// the runtime's filters answer with the failure; the push service on its own database serves
			String url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/production";
			HttpURLConnection runtime = (HttpURLConnection) new URL(url + "/apps/services/api/app/common/init").openConnection();
			// The runtime's API answers 500 with the initialization failure in its body.
			assertEquals(500, runtime.getResponseCode());
			assertTrue(WebAppServer.body(runtime).contains("DB version mismatch"));
			// The timestamp makes the application name unique for each run.
			HttpURLConnection push = (HttpURLConnection) new URL(url + "/imfpush/v1/apps/production" + System.currentTimeMillis()).openConnection();
			push.setRequestMethod("POST");
			assertEquals(200, push.getResponseCode());
		} finally {
			server.stop();
		}
	}
}
