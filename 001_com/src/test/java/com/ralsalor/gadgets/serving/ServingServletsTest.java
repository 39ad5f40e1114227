package com.ralsalor.gadgets.serving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.junit.Test;

import com.ralsalor.test.WebAppServer;

/** The serving servlets as web.xml registers them, over HTTP on the started web application. */
public class ServingServletsTest {

	@Test
	public void gadgetAPIAnswersAnAjaxErrorForAnUndeployedAppAndRedirectsAnOldPath() throws Exception {
		HttpURLConnection connection = WebAppServer.open("/apps/services/api/NoSuchApp/android/init?isAjaxRequest=true");
		assertEquals(500, connection.getResponseCode());
		String body = WebAppServer.body(connection);
		assertTrue(body, body.contains("\"errorCode\"") && body.contains("There is no deployed application environment NoSuchApp-android"));

		// With no method segment, the path is redirected instead of handled as an API call.
		connection = WebAppServer.open("/apps/services/api/NoSuchApp/android/");
		assertEquals(301, connection.getResponseCode());
		assertTrue(connection.getHeaderField("Location"),
				connection.getHeaderField("Location").startsWith("/apps/services/www/NoSuchApp/android/default/NoSuchApp.html"));
	}
}
