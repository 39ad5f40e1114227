package com.ralsalor.console;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;

import org.junit.Test;

import com.ralsalor.test.WebAppServer;

/** Jobs 1 and 2 of the console: the adapters and applications controllers list what is deployed (nothing yet). */
public class ConsoleControllersTest {

	@Test
	public void listsTheDeployedAdaptersAndApplications() throws Exception {
		for (String path : new String[] { "/console/api/adapters/all", "/console/api/applications/all" }) {
			HttpURLConnection connection = WebAppServer.open(path);
			assertEquals(path, 200, connection.getResponseCode());
			assertEquals(path, "[]", WebAppServer.body(connection).trim());
		}
	}
}
