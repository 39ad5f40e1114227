package com.ralsalor.core.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

import com.ibm.json.java.JSONObject;

/**
 * The realm DeviceTestAutoProvisioningRealm (DeviceAutoProvisioningAuthenticator with its login module) in front of
 * /protected/device/* (test configuration conf/authenticationConfig.xml): the device sends a CSR, a JWS signed by its
 * key, gets a certificate signed by the CA key store of ralsalor.properties (conf/ca-keystore.jks), and then proves
 * itself with a JWS that carries that certificate. The device realm without provisioning (second step of
 * /protected/steps/*, see SecurityTestsTest) takes its token back, a limited number of times.
 */
public class DeviceProvisioningTest {

	private static final String REALM = "DeviceTestAutoProvisioningRealm";
	private static final String PATH = "/protected/device/index.html";

	/** Challenged, sends its CSR; returns the token of the challenge and the certificate the realm issued. */
	private static Object[] provision(RealmClient client, String deviceId) throws Exception {
		assertEquals(401, client.send(PATH));
		JSONObject challenge = (JSONObject) client.challenge(REALM).get("ID");
		assertEquals("application", challenge.get("entity"));
		JSONObject csr = new JSONObject();
		csr.put("deviceId", deviceId);
		csr.put("applicationId", "provisionedApp");
		JSONObject answer = new JSONObject();
		answer.put("CSR", client.jws(csr, null));
		assertEquals(client.body, 401, client.send(PATH, "Authorization", RealmClient.answer(REALM, answer)));
		return new Object[] { challenge.get("token"), RealmClient.certificate((String) client.challenge(REALM).get("certificate")) };
	}

	private static int proveWith(RealmClient client, String token, X509Certificate certificate, String deviceId) throws Exception {
		JSONObject answer = new JSONObject();
		answer.put("ID", client.jws(RealmClient.deviceAnswer(token, deviceId, "provisionedApp"), certificate));
		return client.send(PATH, "Authorization", RealmClient.answer(REALM, answer));
	}

	@Test
	public void theCAKeyStoreSignsTheDevicesCsrAndTheDeviceThenPassesWithItsCertificate() throws Exception {
		RealmClient device = new RealmClient();
		Object[] provisioned = provision(device, "device-auto-1");
		X509Certificate certificate = (X509Certificate) provisioned[1];
		KeyStore ca = KeyStore.getInstance("jks");
		InputStream in = getClass().getResourceAsStream("/conf/ca-keystore.jks");
		ca.load(in, "security".toCharArray());
		in.close();
		certificate.verify(ca.getCertificate("ca").getPublicKey());
		assertEquals(device.deviceKey.getPublic(), certificate.getPublicKey());
		assertTrue(certificate.getSubjectX500Principal().getName(), certificate.getSubjectX500Principal().getName().contains("UID=device-auto-1"));

		// passed the realm: the request reaches the web application, which has no such page
		assertEquals(device.body, 404, proveWith(device, (String) provisioned[0], certificate, "device-auto-1"));
	}

	@Test
	public void aCsrThatIsNoSignedJWSIsRefused() throws Exception {
		RealmClient device = new RealmClient();
		assertEquals(401, device.send(PATH));
		JSONObject answer = new JSONObject();
		answer.put("CSR", "not.a.jws");
		assertEquals(403, device.send(PATH, "Authorization", RealmClient.answer(REALM, answer)));
		assertTrue(device.body, device.body.contains(REALM));
	}

	@Test
	public void aCertificateThatTheCADidNotSignIsRefused() throws Exception {
		RealmClient device = new RealmClient();
		Object[] provisioned = provision(device, "device-auto-2");
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		X500Principal subject = ((X509Certificate) provisioned[1]).getSubjectX500Principal();
		generator.setSerialNumber(BigInteger.ONE);
		generator.setIssuerDN(subject);
		generator.setSubjectDN(subject);
		generator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		generator.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
		generator.setPublicKey(device.deviceKey.getPublic());
		generator.setSignatureAlgorithm("SHA256withRSA");
		X509Certificate selfSigned = generator.generate(device.deviceKey.getPrivate());
		assertEquals(403, proveWith(device, (String) provisioned[0], selfSigned, "device-auto-2"));
	}

	@Test
	public void aWrongTokenOfTheDeviceRealmWithoutProvisioningIsChallengedAgainUntilItsTrialsRunOut() throws Exception {
		String path = "/protected/steps/index.html";
		String realm = "DeviceTestNoProvisioningRealm";
		RealmClient device = new RealmClient();
		assertEquals(401, device.send(path));
		String instanceId = (String) device.challenge("StepsTestAntiXSRFRealm").get("WL-Instance-Id");
		assertEquals(401, device.send(path, "WL-Instance-Id", instanceId));
		JSONObject answer = new JSONObject();
		answer.put("ID", RealmClient.deviceAnswer("wrong", "device-none-1", "steps"));
		// provisioning.max.trials is 5 by default
		for (int trial = 1; trial < 5; trial++) {
			assertEquals(401, device.send(path, "WL-Instance-Id", instanceId, "Authorization", RealmClient.answer(realm, answer)));
			assertNotNull(device.challenge(realm));
		}
		assertEquals(403, device.send(path, "WL-Instance-Id", instanceId, "Authorization", RealmClient.answer(realm, answer)));
	}
}
