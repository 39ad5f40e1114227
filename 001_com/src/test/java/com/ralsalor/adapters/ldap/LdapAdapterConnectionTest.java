/*
 * Tests how an LDAP adapter's connection policy is parsed and used, against an in-memory UnboundID
 * directory started once for the class with a base entry and one person. Policy fragments are
 * wrapped into a whole adapter document and validated by AdapterValidator. The resulting policy
 * names its processor class, which builds the ConnectionManager that opens and closes connections
 * by id. The tests check a correct bind with a read of the base entry, the refusal of an
 * authentication value outside the schema, the refusal of a wrong password, and an uploaded
 * adapter's script searching the directory. JmsAdapterTest also calls the public parsePolicy.
 */
package com.ralsalor.adapters.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.naming.AuthenticationException;
import javax.naming.ldap.LdapContext;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsalor.adapters.notp.schema.BackendConnectionPolicy;
import com.ralsalor.common.status.Status;
import com.ralsalor.common.xml.StringReaderFactory;
import com.ralsalor.integration.model.ConnectionManager;
import com.ralsalor.integration.parser.AdapterValidator;
import com.ralsalor.integration.processors.ConnectionPolicyProcessor;
import com.ralsalor.test.TestAdapters;
import com.ralsalor.test.TestProject;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

/**
 * An LDAP adapter's descriptor is parsed and its policy's processor opens the connection against an
 * LDAP server on this machine, with the policy's simple authentication; an uploaded LDAP adapter's script searches
 * it (test data adapters/ldap).
 */
public class LdapAdapterConnectionTest {

	/**
	 * Tests read its port with getListenPort, so no fixed port is assumed.
	 */
	private static InMemoryDirectoryServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// The bind identity that connectionManager uses, with whichever password each test passes.
		config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "secret");
		server = new InMemoryDirectoryServer(config);
		// The base entry must exist before the person entry below it can be added; that person is
		// the only entry the search tests expect to find.
		server.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		server.add("dn: cn=ann,dc=example,dc=com", "objectClass: person", "cn: ann", "sn: Lee");
		server.startListening();
	}

	@AfterClass
	public static void stopServer() {
		// true also closes client connections that are still open.
		server.shutDown(true);
	}

	@After
	public void leave() {
		TestProject.leave();
	}

	/**
	 * Wraps the fragment into an adapter document with one procedure. A parse error fails the
	 * calling test with the validator's message.
	 */
	public static BackendConnectionPolicy parsePolicy(String policyXml) throws Exception {
		String xml = "<adapter name=\"Directory\" xmlns=\"http://www.ralsalor.com/adapters\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
				+ "<connectivity>" + policyXml + "</connectivity><procedure name=\"call\"/></adapter>";
		AdapterValidator parser = new AdapterValidator();
		Status status = parser.parse(new StringReaderFactory(xml), true);
		assertFalse(status.getMessage(), status.isError());
		return parser.getModel().getConnectivity().getConnectionPolicy();
	}

	/**
	 * Simple authentication as the admin DN on the server's actual port. The password goes into
	 * the XML unescaped, so it must contain no markup characters.
	 */
	private static ConnectionManager connectionManager(String password) throws Exception {
		BackendConnectionPolicy policy = parsePolicy("<connectionPolicy xsi:type=\"ldap:LDAPConnectionPolicy\" xmlns:ldap=\"http://www.ralsalor.com/adapters/ldap\">"
				+ "<ldap:host>localhost</ldap:host><ldap:port>" + server.getListenPort() + "</ldap:port>"
				+ "<ldap:authentication>simple</ldap:authentication><ldap:userDN>cn=admin,dc=example,dc=com</ldap:userDN>"
				+ "<ldap:password>" + password + "</ldap:password></connectionPolicy>");
		// Reflection on the runtime class of the policy picks the processor, as in the JMS test.
		String processorClass = (String) policy.getClass().getMethod("getProcessorClass").invoke(policy);
		return ((ConnectionPolicyProcessor) Class.forName(processorClass).newInstance()).getConnectionPolicy(policy);
	}

	@Test
	public void opensTheConnectionWithThePolicysCredentials() throws Exception {
		TestProject.enter();
		ConnectionManager manager = connectionManager("secret");
		// Opening under id 1 binds to the server; getOpenConnection(1L) then returns the
		// LdapContext for the read.
		manager.openConnection(1L, false);
		try {
			LdapContext context = (LdapContext) manager.getOpenConnection(1L);
			// Reading the dc attribute of the base entry from startServer shows that the bind
			// worked against this server.
			assertEquals("example", context.getAttributes("dc=example,dc=com").get("dc").get());
		} finally {
			manager.closeConnection(1L, false);
		}
	}

	@Test
	public void anAuthenticationTypeOutsideTheSchemaIsRefused() throws Exception {
		TestProject.enter();
		String xml = "<adapter name=\"Directory\" xmlns=\"http://www.ralsalor.com/adapters\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><connectivity>"
				+ "<connectionPolicy xsi:type=\"ldap:LDAPConnectionPolicy\" xmlns:ldap=\"http://www.ralsalor.com/adapters/ldap\"><ldap:host>localhost</ldap:host>"
				+ "<ldap:port>389</ldap:port><ldap:authentication>kerberos</ldap:authentication></connectionPolicy></connectivity><procedure name=\"call\"/></adapter>";
		// Port 389 is never contacted; only the schema check of the authentication value runs, and
		// its message must name the rejected value.
		Status status = new AdapterValidator().parse(new StringReaderFactory(xml), true);
		assertTrue(status.isError());
		assertTrue(status.getMessage(), status.getMessage().contains("kerberos"));
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		TestProject.enter();
		ConnectionManager manager = connectionManager("wrong");
		try {
			// The failed bind must reach the test as a RuntimeException whose cause is JNDI's
			// AuthenticationException.
			manager.openConnection(2L, false);
			// fail throws an AssertionError, which is an Error, so the catch of RuntimeException
			// below does not swallow it.
			fail("opened with a wrong password");
		} catch (RuntimeException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof AuthenticationException);
		}
	}

	/** Rhino reflects the JDK classes that the script touches: java.util's and java.naming's packages are open to it. */
	@Test
	public void anAdapterScriptSearchesTheDirectoryAndCallsAnotherProcedure() throws Exception {
		// The server's listen port is passed along with the token @PORT@ to the upload of test
		// data ldap.
		String uploaded = TestAdapters.upload("ldap", "@PORT@", String.valueOf(server.getListenPort()));
		assertTrue(uploaded, uploaded.startsWith("{\"severity\":\"SUCCESS\""));
		try {
			// Both procedures must return the same single name: (sn=Lee) matches by surname and
			// (cn=a*) matches by prefix, and only the one person entry fits either filter.
			assertEquals("[cn=ann]", TestAdapters.result(TestAdapters.invoke("Directory", "search", "[\"(sn=Lee)\"]")).get("names"));
			assertEquals("[cn=ann]", TestAdapters.result(TestAdapters.invoke("Directory", "searchAgain", "[\"(cn=a*)\"]")).get("names"));
		} finally {
			// Deletes by the adapter's name Directory, not by the test-data folder ldap used for
			// the upload.
			TestAdapters.deleteUploaded("Directory");
		}
	}
}
