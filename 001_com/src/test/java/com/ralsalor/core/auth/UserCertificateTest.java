/*
 * Walks a device through a realm that issues user certificates, always over the Android init
 * endpoint of one application. deploy installs that application at most once per JVM. loggedInUser
 * takes a fresh RealmClient past the first Basic challenge to the certificate realm's challenge,
 * and sendCsr answers that challenge with a CSR for a given subject. The tests use one RealmClient
 * per device and read its body, authenticate and challenge(REALM) after each send. They then
 * verify the issued certificate against the CA key store, check which subject it carries, expect a
 * refusal for another user's CSR, or skip the certificate step when the proxy header is present.
 */
package com.ralsalor.core.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

import com.ibm.json.java.JSONObject;

/**
 * The realm UserCertificateTestRealm (UserCertificateAuthenticator with its login module and the embedded PKI, whose CA
 * is conf/user-ca.p12 of the test data) guards the gadget API of an application with the custom test
 * UserCertificateTest: the user logs in to the dependent realm (HTTP Basic), sends a CSR for that user, gets a
 * certificate of the PKI and passes with it. Over HTTP the realm needs allow-reverse-proxy; behind a reverse proxy that
 * established the certificate (header x-wl-identity-established: certificate) the dependent realm's login suffices.
 */
public class UserCertificateTest {

	private static final String REALM = "UserCertificateTestRealm";
	private static final String APPLICATION = "secUserCertificateApp";
	/**
	 * Every request of these tests goes to this init path with the same app-version header, so
	 * only the device id and authentication headers differ between them.
	 */
	private static final String PATH = "/apps/services/api/" + APPLICATION + "/android/init";

	/**
	 * Static so that it spans all test methods in one JVM run; deploy is synchronized so the check
	 * and the set cannot interleave.
	 */
	private static boolean deployed;

	private static synchronized void deploy() throws Exception {
		if (!deployed) {
			RealmClient.deploy(APPLICATION, "UserCertificateTest");
			// Set only after the deploy call returns, so a deploy that throws is tried again by
			// the next test.
			deployed = true;
		}
	}

	private static RealmClient loggedInUser(String user) throws Exception {
		deploy();
		RealmClient device = new RealmClient();
		// With no credentials the first 401 must come from the dependent realm, which asks for
		// Basic; the header value is the assertion message.
		assertEquals(401, device.send(PATH, "x-wl-app-version", "1.0", "x-wl-device-id", "device-cert-1"));
		assertTrue(device.authenticate, device.authenticate.startsWith("Basic"));
		// Even with the right Basic credentials the answer is still 401, because the certificate
		// realm now challenges; its ID section must name its requirements.
		assertEquals(401, device.send(PATH, "x-wl-app-version", "1.0", "x-wl-device-id", "device-cert-1",
				"Authorization", "Basic " + Base64.encodeBase64String((user + ":secret").getBytes("UTF-8"))));
		assertNotNull(device.body, ((JSONObject) device.challenge(REALM).get("ID")).get("requirements"));
		return device;
	}

	private static int sendCsr(RealmClient device, String subject) throws Exception {
		JSONObject answer = new JSONObject();
		answer.put("CSR", device.csr(subject));
		// The CSR is wrapped by RealmClient.answer under the realm's name and sent with the same
		// device id that logged in.
		return device.send(PATH, "x-wl-app-version", "1.0", "x-wl-device-id", "device-cert-1", "Authorization", RealmClient.answer(REALM, answer));
	}

	@Test
	public void theEmbeddedPKICertifiesTheLoggedInUserWhoThenPasses() throws Exception {
		RealmClient device = loggedInUser("alice");
		// Issuing still answers 401: the certificate arrives inside the realm's next challenge,
		// which the following line reads.
		assertEquals(device.body, 401, sendCsr(device, "CN=alice"));
		X509Certificate certificate = RealmClient.certificate((String) device.challenge(REALM).get("certificate"));
		KeyStore pki = KeyStore.getInstance("PKCS12");
		// The path is relative to the working directory, so the test must run from the directory
		// that holds 001_com.
		InputStream in = new FileInputStream("001_com/src/test/resources/conf/user-ca.p12");
		pki.load(in, "security".toCharArray());
		in.close();
		// The first alias of the key store is taken as the CA; verify throws if that key did not
		// sign the certificate.
		certificate.verify(pki.getCertificate(pki.aliases().nextElement()).getPublicKey());
		assertEquals("CN=alice", certificate.getSubjectX500Principal().getName());

		// After the certificate is issued, a request without any Authorization header passes, and
		// the realm reports the certificate subject as the user.
		assertEquals(device.body, 200, device.send(PATH, "x-wl-app-version", "1.0", "x-wl-device-id", "device-cert-1"));
		assertEquals("CN=alice", device.userId(REALM));
	}

	@Test
	public void behindAReverseProxyThatEstablishedTheCertificateTheDependentRealmSuffices() throws Exception {
		deploy();
		RealmClient device = new RealmClient();
		assertEquals(401, device.send(PATH, "x-wl-app-version", "1.0", "x-wl-device-id", "device-cert-2",
				"x-wl-identity-established", "certificate"));
		assertTrue(device.authenticate, device.authenticate.startsWith("Basic"));
		assertEquals(device.body, 200, device.send(PATH, "x-wl-app-version", "1.0", "x-wl-device-id", "device-cert-2",
				"x-wl-identity-established", "certificate", "Authorization", "Basic " + Base64.encodeBase64String("dave:secret".getBytes("UTF-8"))));
		// The user is the Basic user name, since no certificate was issued for this device.
		assertEquals("dave", device.userId(REALM));
	}

	@Test
	public void onlyTheCommonNameOfTheCsrIsCertified() throws Exception {
		RealmClient device = loggedInUser("carol");
		assertEquals(device.body, 401, sendCsr(device, "CN=carol,OU=Admins,O=Other"));
		X509Certificate certificate = RealmClient.certificate((String) device.challenge(REALM).get("certificate"));
		// The OU and O parts of the requested subject are dropped; only CN=carol is certified.
		assertEquals("CN=carol", certificate.getSubjectX500Principal().getName());
	}

	@Test
	public void aCsrForAnotherUserIsRefused() throws Exception {
		RealmClient device = loggedInUser("bob");
		// bob may not ask for alice's certificate: the answer is 403, and its body names the
		// realm.
		assertEquals(403, sendCsr(device, "CN=alice"));
		assertTrue(device.body, device.body.contains(REALM));
	}
}
