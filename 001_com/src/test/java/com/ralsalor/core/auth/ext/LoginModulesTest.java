/*
 * Checks one login module per protected page, each fronted by a Basic realm. status() sends a
 * single Basic-authenticated GET and returns only its response code, so each check is a
 * credentials and expected-code pair. The RDBMS test first writes a user row through the JNDI data
 * source and then asks the realm about a right password, a wrong one and an unknown user.
 */
package com.ralsalor.core.auth.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.Test;

import com.ralsalor.test.WebAppServer;

/**
 * The login modules behind BasicAuthenticator realms of the tests' authenticationConfig.xml, each in front of a page
 * of its own: the realm answers its Basic challenge, its login module decides on the credentials.
 */
public class LoginModulesTest {

	private static int status(String page, String credentials) throws Exception {
		// The credentials are "user:password" before RealmRequest.basic Base64-encodes them; ":"
		// stands for an empty user and an empty password.
		return RealmRequest.get("/protected/test/" + page, "Authorization", RealmRequest.basic(credentials)).getResponseCode();
	}

	@Test
	public void basicChallengesWithItsRealmNameAndSingleIdentityTakesTheConsoleUser() throws Exception {
		HttpURLConnection challenge = RealmRequest.get("/protected/test/basic.html");
		assertEquals(401, challenge.getResponseCode());
		// The realm name is given in quotes in the challenge header.
		assertEquals("Basic realm=\"Tests\"", challenge.getHeaderField("WWW-Authenticate"));
		HttpURLConnection answered = RealmRequest.get("/protected/test/basic.html", "Authorization", RealmRequest.basic("admin:admin"));
		assertEquals(200, answered.getResponseCode());
		assertTrue(WebAppServer.body(answered).contains("The page of basic."));
		assertEquals(401, status("basic.html", "admin:wrong"));
	}

	@Test
	public void nullDummyAndNonValidatingModulesAcceptAnyUserAndRejectingNone() throws Exception {
		// The null module accepts even empty credentials; the dummy and non-validating modules
		// accept any password but refuse an empty user name.
		assertEquals(200, status("null.html", ":"));
		assertEquals(200, status("dummy.html", "anyone:anything"));
		assertEquals(401, status("dummy.html", ":anything"));
		assertEquals(200, status("nonvalidating.html", "anyone:anything"));
		assertEquals(401, status("nonvalidating.html", ":anything"));
		assertEquals(401, status("rejecting.html", "admin:admin"));
	}

	@Test
	public void rdbmsModuleChecksThePasswordThatItsQueryFindsInTheJndiDataSource() throws Exception {
		// jdbc/RalsalorUsersDS: the Derby database of WEB-INF/jetty-env.xml
		DataSource users = (DataSource) new InitialContext().lookup("jdbc/RalsalorUsersDS");
		try (Connection connection = users.getConnection()) {
			try (Statement create = connection.createStatement()) {
				// On Derby a second run fails with SQLState X0Y32; the catch accepts only that
				// state, and any other error fails the test.
				create.executeUpdate("CREATE TABLE TEST_USERS (USERNAME VARCHAR(64), PASSWORD VARCHAR(64), DISPLAYNAME VARCHAR(64))");
			} catch (SQLException e) {
				// X0Y32: the table is left from an earlier run on the same database
				assertEquals("X0Y32", e.getSQLState());
			}
			// The row is written before any request, so the module's query can find alice's
			// password.
			try (PreparedStatement insert = connection.prepareStatement("INSERT INTO TEST_USERS VALUES (?, ?, ?)")) {
				insert.setString(1, "alice");
				insert.setString(2, "secret");
				insert.setString(3, "Alice");
				insert.executeUpdate();
			}
		}
		assertEquals(200, status("rdbms.html", "alice:secret"));
		assertEquals(401, status("rdbms.html", "alice:wrong"));
		// bob has no row, so even the right password is refused.
		assertEquals(401, status("rdbms.html", "bob:secret"));
	}
}
