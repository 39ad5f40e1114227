package com.ralsalor.core.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

import com.ralsalor.common.constants.Constants;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;
import com.ralsalor.server.util.ProjectLocal;
import com.ralsalor.test.WebAppServer;

/** Job: the runtime starts and stops cleanly; the project is marked initialized; requests carry ProjectLocal. */
public class RalsalorContextListenerTest {

	@Test
	public void startBuildsTheProjectAndEachRequestCarriesIt() throws Exception {
		WebAppContext context = WebAppServer.start();
		ServletContext servletContext = context.getServletContext();
		assertEquals(Boolean.TRUE, servletContext.getAttribute(Constants.SERVLET_INITIALIZED_ATTRIBUTE));
		ProjectLocal projectLocal = (ProjectLocal) servletContext.getAttribute(Constants.SERVLET_PROJECT_LOCAL_ATTRIBUTE);
		assertEquals("security", projectLocal.getProjectName());
		assertEquals("/security", projectLocal.getRalsalorConfig().getContextPath());
		assertNotNull(projectLocal.getCoreBeanFactory().getBean("clusterSynchronizationDAO"));
		assertNotNull(projectLocal.getJpaTemplate());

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

	@Test
	public void stopClosesTheBeansAndTheirDatabase() throws Exception {
		Server server = new Server(0);
		WebAppContext context = new WebAppContext("001_com/src/main/webapp", "/stopped");
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		System.setProperty("mfp.db.directory", "target/derby-stopped");
		try {
			server.start();
		} finally {
			System.clearProperty("mfp.db.directory");
		}
		ServletContext servletContext = context.getServletContext();
		assertEquals(Boolean.TRUE, servletContext.getAttribute(Constants.SERVLET_INITIALIZED_ATTRIBUTE));
		ProjectLocal projectLocal = (ProjectLocal) servletContext.getAttribute(Constants.SERVLET_PROJECT_LOCAL_ATTRIBUTE);
		DataSource dataSource = (DataSource) projectLocal.getCoreBeanFactory().getBean("ralsalorDataSource");
		dataSource.getConnection().close();

		server.stop();
		try {
			dataSource.getConnection();
			fail("the runtime's database is still open after the stop");
		} catch (SQLException expected) {
		}
	}
}
