package com.ralsalor.test;

import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.junit.Test;

/** The web application starts from WEB-INF/web.xml in an embedded Jetty and answers HTTP on localhost. */
public class WebAppStartTest {

	@Test
	public void startsAndAnswers() throws Exception {
		assertTrue("the web application is available", WebAppServer.start().isAvailable());
		HttpURLConnection connection = WebAppServer.open("/");
		int status = connection.getResponseCode();
		assertTrue("answered " + status, status > 0 && status < 500);
	}
}
