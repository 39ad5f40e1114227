package com.ralsalor.core.auth.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.session.SessionHandler;
import org.junit.Test;

import com.ralsalor.core.auth.ext.RealmRequest;
import com.ralsalor.test.WebAppServer;

/**
 * Logout through AuthenticationFilter: of one realm by a request whose path ends in "logout", and of all realms
 * when the HTTP session ends. The realm is NonValidatingTestRealm of the tests' authenticationConfig.xml, a Basic
 * realm: once logged in, the session passes without the Authorization header until it is logged out.
 */
public class LogoutTest {

	private static final String PAGE = "/protected/test/nonvalidating.html";

	private static String login() throws Exception {
		HttpURLConnection login = RealmRequest.get(PAGE, "Authorization", RealmRequest.basic("erin:any"));
		assertEquals(200, login.getResponseCode());
		String session = RealmRequest.sessionCookie(login);
		assertEquals(200, RealmRequest.get(PAGE, "Cookie", session).getResponseCode());
		return session;
	}

	@Test
	public void aLogoutRequestLogsTheSessionOutOfItsRealm() throws Exception {
		String session = login();
		HttpURLConnection logout = RealmRequest.get("/apps/services/api/logouttest/common/logout?realm=NonValidatingTestRealm", "Cookie", session);
		assertEquals(200, logout.getResponseCode());
		assertEquals(401, RealmRequest.get(PAGE, "Cookie", session).getResponseCode());
	}

	@Test
	public void theEndOfTheSessionLogsOutOfAllRealms() throws Exception {
		String session = login();
		SessionHandler sessions = WebAppServer.start().getSessionHandler();
		HttpSession httpSession = sessions.getSession(sessions.getSessionIdManager().getId(session.substring("JSESSIONID=".length())));
		AuthenticationContext context = (AuthenticationContext) httpSession.getAttribute("wl-authentication-context");
		LoginContext loginContext = context.getLoginContexts().iterator().next();
		assertNotNull(loginContext.getIdentity());

		httpSession.invalidate();
		assertNull(loginContext.getIdentity());
		assertTrue(context.getLoginContexts().isEmpty());
		assertEquals(401, RealmRequest.get(PAGE, "Cookie", session).getResponseCode());
	}
}
