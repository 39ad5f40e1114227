package com.ralsalor.core.auth;

import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.PKCS10CertificationRequest;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.authorization.endpoint.AuthorizationFlowTest;
import com.ralsalor.common.type.RalsalorApplication;
import com.ralsalor.test.TestApplications;
import com.ralsalor.test.WebAppServer;

/**
 * A client of the realms as a device runs it: one session (its cookie), requests with the answers of a step,
 * and the device's own key, with which it signs its JWS.
 */
public class RealmClient {

	private String cookie;
	final KeyPair deviceKey;
	int status;
	String body;
	String authenticate;

	public RealmClient() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		deviceKey = generator.generateKeyPair();
	}

	/** POSTs to a path of the started application with headers (name, value, ...); returns the status. */
	int send(String path, String... headers) throws Exception {
		HttpURLConnection connection = WebAppServer.open(path);
		connection.setRequestMethod("POST");
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		connection.setDoOutput(true);
		connection.getOutputStream().write("isAjaxRequest=true".getBytes("UTF-8"));
		status = connection.getResponseCode();
		body = WebAppServer.body(connection);
		authenticate = connection.getHeaderField("WWW-Authenticate");
		String setCookie = connection.getHeaderField("Set-Cookie");
		if (setCookie != null) {
			cookie = setCookie.split(";")[0];
		}
		return status;
	}

	/** The JSON of the last answer, without its "/*-secure-" wrapping. */
	JSONObject json() throws Exception {
		return JSONObject.parse(body.substring(body.indexOf('{'), body.lastIndexOf('}') + 1));
	}

	/** The challenge of a realm in the last answer, or null when it sent none. */
	JSONObject challenge(String realm) throws Exception {
		JSONObject challenges = (JSONObject) json().get("challenges");
		return challenges == null ? null : (JSONObject) challenges.get(realm);
	}

	/** The user id of a realm's identity in the last answer (the gadget API's userInfo). */
	String userId(String realm) throws Exception {
		JSONObject identity = (JSONObject) ((JSONObject) json().get("userInfo")).get(realm);
		assertNotNull(body, identity);
		return (String) identity.get("userId");
	}

	/** The Authorization header that answers a realm: {realm: answer}. */
	static String answer(String realm, Object answer) {
		JSONObject json = new JSONObject();
		json.put(realm, answer);
		return json.toString();
	}

	/** The device's JWS (RS256) of a payload; its header carries the device's certificate, or else its public key. */
	String jws(JSONObject payload, X509Certificate certificate) throws Exception {
		JSONObject header = new JSONObject();
		header.put("alg", "RS256");
		if (certificate != null) {
			JSONArray x5c = new JSONArray();
			x5c.add(Base64.encodeBase64String(certificate.getEncoded()));
			header.put("x5c", x5c);
		} else {
			RSAPublicKey key = (RSAPublicKey) deviceKey.getPublic();
			JSONObject jwk = new JSONObject();
			jwk.put("kty", "RSA");
			jwk.put("n", Base64.encodeBase64URLSafeString(key.getModulus().toByteArray()));
			jwk.put("e", Base64.encodeBase64URLSafeString(key.getPublicExponent().toByteArray()));
			header.put("jwk", jwk);
		}
		return AuthorizationFlowTest.sign(header, payload, deviceKey);
	}

	/** The device's CSR (PKCS #10, base64) for a subject, signed by its key. */
	public String csr(String subject) throws Exception {
		return Base64.encodeBase64String(new PKCS10CertificationRequest("SHA256withRSA", new X500Principal(subject),
				deviceKey.getPublic(), null, deviceKey.getPrivate()).getEncoded());
	}

	/** The device and application as a device names them in its answers. */
	static JSONObject deviceAnswer(String token, String deviceId, String applicationId) {
		JSONObject device = new JSONObject();
		device.put("id", deviceId);
		device.put("model", "test");
		device.put("os", "android");
		JSONObject application = new JSONObject();
		application.put("id", applicationId);
		application.put("version", "1.0");
		JSONObject answer = new JSONObject();
		answer.put("token", token);
		answer.put("device", device);
		answer.put("app", application);
		return answer;
	}

	/** Deploys the test archive as Android application name, guarded by a security test of the configuration. */
	static void deploy(String name, String securityTest) throws Exception {
		RalsalorApplication application = TestApplications.androidApplication(name, "default");
		application.getEnvironments()[0].setSecurityTest(securityTest);
		TestApplications.assertSuccess(TestApplications.mxbean().deployApplication(application, TestApplications.nextTransaction()));
	}

	static X509Certificate certificate(String base64) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(Base64.decodeBase64(base64)));
	}
}
