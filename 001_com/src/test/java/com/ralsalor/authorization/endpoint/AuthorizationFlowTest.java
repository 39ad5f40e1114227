/*
 * Drives the authorization server end to end over HTTP as a client, judging it only by status
 * codes, headers and JSON bodies. deploy runs once before any test to install the h9flow
 * application and a two-procedure JavaScript adapter, and deleteAdapter removes the adapter after
 * the last test. JUnit makes a new instance for each test method, so each test has its own cookie
 * jar and session id. call sends these on every request and refreshes the cookies from Set-Cookie,
 * so one test's requests share one server session. jws and sign build the RS256 compact signatures
 * for the registration CSR, the token endpoint's proof of key and the confidential client's
 * header.
 */
package com.ralsalor.authorization.endpoint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.authorization.dao.ClientInstance;
import com.ralsalor.authorization.dao.IClientInstanceDAO;
import com.ralsalor.authorization.endpoint.authorization.GrantCode;
import com.ralsalor.authorization.server.AuthorizationServer;
import com.ralsalor.common.security.CertificateGenerator;
import com.ralsalor.common.security.JWSParts;
import com.ralsalor.common.security.TestCertificates;
import com.ralsalor.common.type.AdapterData;
import com.ralsalor.common.type.ApplicationEnvironmentId;
import com.ralsalor.common.type.AuthenticityCheckRule;
import com.ralsalor.common.type.Environment;
import com.ralsalor.common.type.RalsalorApplication;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.test.TestApplications;
import com.ralsalor.test.TestProject;
import com.ralsalor.test.WebAppServer;

/**
 * A client of a deployed application through the authorization server's endpoints over HTTP, as a device
 * does it: registration with a CSR in a JWS, authorization with the security test's challenges answered,
 * the code exchanged for tokens, and their validation.
 */
public class AuthorizationFlowTest {

	/**
	 * Application id shared by deploy, the CSR, the realm answer and the preview registration, so
	 * all of them name the same deployed application.
	 */
	private static final String APP = "h9flow";
	/**
	 * Redirect URI sent with both the authorization and the token requests; the main test expects
	 * the 307 Location to begin with it followed by ?code=.
	 */
	private static final String REDIRECT = "http://mfpredirecturi";
	/** The trusted signer that the tests' server names in trusted.signer.certificate.paths (pom.xml) */
	private static final String SIGNER = "001_com/src/test/resources/authorization/trusted-signer";

	/**
	 * Cookies the server set, keyed by name and replayed on every call and procedure request; a
	 * later Set-Cookie with the same name replaces the value. The main test reads
	 * WL_PERSISTENT_COOKIE from here as the expected user id.
	 */
	private final Map<String, String> cookies = new TreeMap<String, String>();
	/**
	 * Sent as X-WL-Session on every call; nanoTime makes it differ between test methods so their
	 * server sessions do not mix.
	 */
	private final String session = "session" + System.nanoTime();

	@BeforeClass
	public static void deploy() throws Exception {
		// The user identity realm is the anonymous one, so token validation later expects imf.user
		// to be authenticated by it and user_id to equal the persistent cookie.
		RalsalorApplication application = TestApplications.androidApplication(APP, "default");
		application.setUserIdentityRealms("wl_anonymousUserRealm");
		// NONE here, in contrast with the BASIC rule of the registration test, so this application
		// registers without an authenticity rule.
		application.getEnvironments()[0].setAuthenticityRule(AuthenticityCheckRule.NONE);
		TestApplications.assertSuccess(TestApplications.mxbean().deployApplication(application, TestApplications.nextTransaction()));
		// a JavaScript adapter, whose procedures the runtime serves as JAX-RS resources guarded by OAuthValidatorFilter
		// with the realms of their security tests (RESTAdaptersServiceServlet, at /adapters/* in web.xml)
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		// The adapter archive is built in memory: its descriptor guards procedure device with the
		// default mobile security test and procedure user with ProtectedWebTest, which gives the
		// main test one 200 and one 403 for the same token.
		ZipOutputStream zip = new ZipOutputStream(archive);
		zip.putNextEntry(new ZipEntry("H9Guarded.xml"));
		zip.write(("<adapter xmlns=\"http://www.ralsalor.com/adapters\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" name=\"H9Guarded\">"
				+ "<connectivity><connectionPolicy xsi:type=\"NullConnectionPolicyType\"/></connectivity><procedure name=\"device\" securityTest="
				+ "\"wl_defaultSecurityTestMobile\"/><procedure name=\"user\" securityTest=\"ProtectedWebTest\"/></adapter>").getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("H9Guarded-impl.js"));
		// Each procedure returns a fixed answer, so a 200 body containing device shows which
		// procedure ran.
		zip.write("function device() { return {answer: 'device'}; }\nfunction user() { return {answer: 'user'}; }".getBytes("UTF-8"));
		// Closing the zip stream writes the central directory; taking the bytes before this would
		// give an unreadable archive.
		zip.close();
		TestApplications.assertSuccess(TestApplications.mxbean().deployAdapter(new AdapterData(archive.toByteArray()), TestApplications.nextTransaction()));
	}

	@AfterClass
	public static void deleteAdapter() throws Exception {
		// Removes only the adapter that deploy installed; the applications deployed by the tests
		// stay deployed.
		TestApplications.assertSuccess(TestApplications.mxbean().deleteAdapter("H9Guarded", TestApplications.nextTransaction()));
	}

	/** A procedure of the adapter in this test's session, with the Authorization header given (none when null). */
	private HttpURLConnection procedure(String name, String authorization) throws Exception {
		// Procedures are reached at /adapters/<adapter>/<procedure>; the cookies go along but,
		// unlike call, no X-WL-Session header is sent.
		HttpURLConnection connection = WebAppServer.open("/adapters/H9Guarded/" + name);
		for (Map.Entry<String, String> cookie : cookies.entrySet()) {
			connection.addRequestProperty("Cookie", cookie.getKey() + "=" + cookie.getValue());
		}
		// A null authorization sends no header at all, which the guarded procedure answers with
		// 401 missing_authorization.
		if (authorization != null) {
			connection.setRequestProperty("Authorization", authorization);
		}
		return connection;
	}

	/** A compact JWS (RS256) signed with the key, its header carrying the public key as a JWK. */
	static String jws(JSONObject payload, KeyPair keys) throws Exception {
		// The header embeds the signer's public key as a JWK, so the signature can be checked
		// against the key carried in the message itself; the main test derives the client id from
		// this same key.
		RSAPublicKey publicKey = (RSAPublicKey) keys.getPublic();
		JSONObject jwk = new JSONObject();
		jwk.put("kty", "RSA");
		jwk.put("n", unsigned(publicKey.getModulus()));
		jwk.put("e", unsigned(publicKey.getPublicExponent()));
		JSONObject header = new JSONObject();
		header.put("alg", "RS256");
		header.put("jwk", jwk);
		return sign(header, payload, keys);
	}

	/** A JWS (RS256) of the payload under the header, signed with the keys' private key. */
	public static String sign(JSONObject header, JSONObject payload, KeyPair keys) throws Exception {
		// The signing input is base64url(header) + "." + base64url(payload) without padding; the
		// signature over exactly these bytes is appended as the third base64url part.
		String signed = Base64.encodeBase64URLSafeString(header.toString().getBytes("UTF-8")) + "."
				+ Base64.encodeBase64URLSafeString(payload.toString().getBytes("UTF-8"));
		// SHA256withRSA is the PKCS#1 v1.5 signature that the RS256 alg value names.
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(signed.getBytes("UTF-8"));
		return signed + "." + Base64.encodeBase64URLSafeString(signature.sign());
	}

	/**
	 * JWK numbers are unsigned big-endian, but toByteArray adds a zero sign byte when the top bit
	 * is set: a 2048-bit modulus with its high bit set gives 257 bytes, and dropping the first
	 * byte leaves 256. At most one leading zero byte is removed.
	 */
	private static String unsigned(BigInteger value) {
		byte[] bytes = value.toByteArray();
		return Base64.encodeBase64URLSafeString(bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes);
	}

	/** A request to the authorization server in this test's session (X-WL-Session and cookies); form is sent as the body of a POST. */
	HttpURLConnection call(String path, String form, String... headers) throws Exception {
		// Paths are relative to the authorization server's /authorization root, e.g. /v1/token.
		HttpURLConnection connection = WebAppServer.open("/authorization" + path);
		connection.setRequestProperty("X-WL-Session", session);
		for (Map.Entry<String, String> cookie : cookies.entrySet()) {
			connection.addRequestProperty("Cookie", cookie.getKey() + "=" + cookie.getValue());
		}
		// headers holds name and value pairs in order, so its length must be even; an odd length
		// fails on headers[i + 1]. setRequestProperty replaces, so a repeated name keeps its last
		// value.
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		// A null form sends a GET; an empty string still makes a POST with an empty body, which
		// the testtoken and preview calls use.
		if (form != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		// Sends the request and reads the response headers before Set-Cookie is inspected; an
		// error status does not throw here, so callers can assert 400, 401 or 403.
		connection.getResponseCode();
		List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
		for (String value : setCookies == null ? Arrays.<String>asList() : setCookies) {
			// Keeps only the name=value part before the first ';', dropping attributes such as
			// Path; splitting on the first '=' only keeps any '=' inside the value. A Set-Cookie
			// without '=' fails on pair[1].
			String[] pair = value.split(";")[0].split("=", 2);
			cookies.put(pair[0], pair[1]);
		}
		return connection;
	}

	static JSONObject json(HttpURLConnection connection) throws Exception {
		return JSONObject.parse(WebAppServer.body(connection).replace("/*-secure-", "").replace("*/", ""));
	}

	/**
	 * Registration payload; the device id, model, os and environment are repeated in the realm
	 * answer of the main test and must match it.
	 */
	private static JSONObject csr(String application) {
		JSONObject csr = new JSONObject();
		csr.put("applicationId", application);
		csr.put("applicationVersion", "1.0");
		csr.put("environment", "android");
		csr.put("deviceId", "h9device");
		csr.put("deviceModel", "model");
		csr.put("deviceOs", "os");
		return csr;
	}

	/**
	 * Trades a grant code for tokens, proving possession of a key with a JWS of {code} signed by
	 * it in X-WL-Authenticate. The code is URL-encoded only in the form, not inside the JWS.
	 * Returns status and body joined by a space, e.g. "200 {...}", so one string can be asserted.
	 */
	private String exchange(String clientId, String code, KeyPair device) throws Exception {
		JSONObject proof = new JSONObject();
		proof.put("code", code);
		HttpURLConnection tokens = call("/v1/token", "grant_type=authorization_code&client_id=" + clientId + "&redirect_uri=" + REDIRECT
				+ "&code=" + URLEncoder.encode(code, "UTF-8"), "X-WL-Authenticate", jws(proof, device));
		return tokens.getResponseCode() + " " + WebAppServer.body(tokens);
	}

	@Test
	public void clientRegistersIsAuthorizedAndItsTokensValidate() throws Exception {
		// 1. registration: a certificate of the device key, signed by the CA, for the client id
		KeyPair device = TestCertificates.keyPair();
		// The key that signs this CSR becomes the device key; the rest of the test must keep using
		// it to prove it owns the client.
		HttpURLConnection registration = call("/v1/clients/instance/", "CSR=" + URLEncoder.encode(jws(csr(APP), device), "UTF-8"));
		JSONObject registered = json(registration);
		assertEquals(registered.toString(), 200, registration.getResponseCode());
		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(Base64.decodeBase64((String) registered.get("certificate"))));
		// The client id as this test expects the server to derive it: the SHA-1 hex, 40
		// characters, of the standard base64 of the encoded public key. It is checked against the
		// certificate subject and the stored row, so this formula must match the server's.
		String clientId = DigestUtils.sha1Hex(Base64.encodeBase64String(device.getPublic().getEncoded()));
		// The direct calls on AuthorizationServer and the bean factory are made between enter and
		// leave; leave sits in finally so it runs even when an assertion fails.
		TestProject.enter();
		try {
			// Throws unless the returned certificate was signed by the server's CA key.
			certificate.verify(AuthorizationServer.getInstance().getCACertificate().getPublicKey());
			// the client is kept in CLIENT_INSTANCES and read back from there; an unknown one is not found
			IClientInstanceDAO clients = (IClientInstanceDAO) RssBrokerUtils.getBeanFactory().getBean("clientInstanceDAO");
			ClientInstance stored = clients.loadClientInstanceFromDB(clientId);
			assertEquals(APP + " " + Environment.ANDROID + " h9device", stored.getApplicationId() + " " + stored.getEnvironment() + " " + stored.getDeviceId());
			assertArrayEquals(device.getPublic().getEncoded(), stored.getPublicKey());
			// An id that was never registered gives null, not an exception.
			assertNull(clients.getClientInstance("noSuchClient"));
		} finally {
			TestProject.leave();
		}
		assertEquals(device.getPublic(), certificate.getPublicKey());
		assertTrue(certificate.getSubjectX500Principal().getName(), certificate.getSubjectX500Principal().getName().contains(clientId));

		// 2. authorization: the security test's realms challenge, their answers give a grant code
		String authorize = "/v1/authorization?client_id=" + clientId + "&redirect_uri=" + REDIRECT + "&response_type=code&scope=";
		// The first request carries no realm answers, so the security test answers 401 with one
		// challenge per realm.
		HttpURLConnection authorization = call(authorize, null, "X-WL-ClientID", clientId);
		assertEquals(401, authorization.getResponseCode());
		JSONObject challenges = (JSONObject) json(authorization).get("challenges");
		// The anti-XSRF challenge gives the instance id to echo in the WL-Instance-Id header; the
		// device realm's challenge gives the token to send back in its answer.
		String instanceId = (String) ((JSONObject) challenges.get("wl_antiXSRFRealm")).get("WL-Instance-Id");
		String token = (String) ((JSONObject) challenges.get("wl_deviceNoProvisioningRealm")).get("token");
		// The device realm's answer returns its token together with the app and device values of
		// the CSR.
		String answer = "{\"wl_deviceNoProvisioningRealm\":{\"ID\":{\"token\":\"" + token + "\",\"app\":{\"id\":\"" + APP
				+ "\",\"version\":\"1.0\"},\"device\":{\"id\":\"h9device\",\"os\":\"os\",\"model\":\"model\",\"environment\":\"android\"}}}}";
		// With both answers the security test passes, and the server redirects with 307 to
		// REDIRECT carrying the code.
		authorization = call(authorize, null, "X-WL-ClientID", clientId, "WL-Instance-Id", instanceId, "Authorization", answer);
		assertEquals(307, authorization.getResponseCode());
		String location = authorization.getHeaderField("Location");
		assertTrue(location, location.startsWith(REDIRECT + "?code="));
		// Takes the text after code= up to the next '&', then URL-decodes it, since the code is
		// percent-encoded in the Location.
		String code = URLDecoder.decode(location.substring(location.indexOf("code=") + 5).split("&")[0], "UTF-8");

		// 3. token: the code, proven by the client's key, gives an access and an id token, once
		assertEquals("400 {\"error_description\":\"Client authentication failed\",\"error\":\"invalid_client\"}",
				exchange(clientId, code, TestCertificates.keyPair()));
		// The exchange just before, signed with a fresh key, is refused as invalid_client, yet
		// this one with the registered key succeeds with the same code, so a failed client
		// authentication leaves the code unused.
		String tokenResponse = exchange(clientId, code, device);
		assertTrue(tokenResponse, tokenResponse.startsWith("200 "));
		// substring(4) drops the "200 " prefix that exchange adds.
		JSONObject tokens = JSONObject.parse(tokenResponse.substring(4));
		assertTrue(tokenResponse, ((String) tokens.get("scope")).contains("wl_deviceNoProvisioningRealm"));
		// A second exchange of the same code, with the right key, is refused: a code is good for
		// one exchange.
		assertTrue(exchange(clientId, code, device).contains("Grant code was already used"));
		TestProject.enter();
		try {
			// A code encrypted with the server's own key but built with a time one millisecond
			// before now; it decrypts, and the exchange is refused as expired rather than as
			// unreadable.
			String expired = AuthorizationServer.getInstance().encrypt(new GrantCode(System.currentTimeMillis() - 1, clientId).toJson().serialize());
			assertTrue(exchange(clientId, expired, device).contains("Grant code has expired"));
		} finally {
			TestProject.leave();
		}

		// 5. validation: active with expiry, user, scope and security context; a bad or insufficient token is refused
		String tokenPair = "token=" + tokens.get("access_token") + "&id_token=" + tokens.get("id_token");
		// The id token goes along as id_token; with a required scope the token carries, validation
		// answers 200 and active.
		HttpURLConnection validation = call("/v1/token/validation", tokenPair + "&required_scope=wl_deviceNoProvisioningRealm");
		JSONObject validated = json(validation);
		assertEquals(validated.toString(), 200, validation.getResponseCode());
		assertEquals(Boolean.TRUE, validated.get("active"));
		assertEquals(tokens.get("scope"), validated.get("scope"));
		// the user of the application's user identity realm: the anonymous user of the persistent cookie
		assertEquals(cookies.get("WL_PERSISTENT_COOKIE"), validated.get("user_id"));
		// exp is in seconds, hence the millisecond clock divided by 1000.
		assertTrue(((Number) validated.get("exp")).longValue() > System.currentTimeMillis() / 1000);
		JSONObject context = (JSONObject) validated.get("security_context");
		assertEquals("h9device", ((JSONObject) context.get("imf.device")).get("id"));
		assertEquals("wl_anonymousUserRealm", ((JSONObject) context.get("imf.user")).get("authBy"));
		// A valid token that lacks the required realm gets 403 with insufficient_scope in
		// WWW-Authenticate, not an inactive answer.
		validation = call("/v1/token/validation", tokenPair + "&required_scope=ProtectedAreaRealm");
		assertEquals(403, validation.getResponseCode());
		assertTrue(validation.getHeaderField("WWW-Authenticate"), validation.getHeaderField("WWW-Authenticate").contains("insufficient_scope"));
		// Decodes the access token's payload; re-signing it with the device key keeps the claims
		// but not the server's signature, and validation answers 401 with only active false.
		String accessPayload = new String(Base64.decodeBase64(((String) tokens.get("access_token")).split("\\.")[1]), "UTF-8");
		validation = call("/v1/token/validation", "token=" + jws(JSONObject.parse(accessPayload), device));
		assertEquals(401, validation.getResponseCode());
		assertEquals("{\"active\":false}", WebAppServer.body(validation));

		// 7. a resource behind OAuthValidatorFilter: the token for its realms passes, a missing one or one without its realm does not
		HttpURLConnection resource = procedure("device", "Bearer " + tokens.get("access_token") + " " + tokens.get("id_token"));
		assertEquals(200, resource.getResponseCode());
		assertTrue(WebAppServer.body(resource).contains("device"));
		resource = procedure("device", null);
		assertEquals(401, resource.getResponseCode());
		assertTrue(resource.getHeaderField("WWW-Authenticate"), resource.getHeaderField("WWW-Authenticate").contains("missing_authorization"));
		// The access token alone on the procedure guarded by ProtectedWebTest, whose realm the
		// token does not carry, gives 403 insufficient_scope.
		resource = procedure("user", "Bearer " + tokens.get("access_token"));
		assertEquals(403, resource.getResponseCode());
		assertTrue(resource.getHeaderField("WWW-Authenticate").contains("insufficient_scope"));

		// 2. logout: a "-realm" scope logs the client out of the realm, which the resource then finds missing
		HttpURLConnection logout = call("/v1/authorization?scope=-wl_anonymousUserRealm&client_id=" + clientId, null, "X-WL-ClientID", clientId);
		// A scope of '-' followed by a realm name asks to log the client out of that realm; the
		// request answers 200.
		assertEquals(200, logout.getResponseCode());
		// After the logout the unchanged token no longer matches the server's authentication
		// state, and the procedure answers 403 with the out-of-sync message as its body.
		resource = procedure("device", "Bearer " + tokens.get("access_token"));
		assertEquals(403, resource.getResponseCode());
		assertEquals("Authentication Context out of sync", WebAppServer.body(resource).trim());
	}

	/** A request that lacks redirect_uri or response_type gets the OAuth error of the missing parameter, not a server error. */
	@Test
	public void anAuthorizationRequestWithoutARequiredParameterGetsItsOAuthError() throws Exception {
		// Without redirect_uri the answer is 400 unauthorized_client; h9none is never registered.
		HttpURLConnection authorization = call("/v1/authorization?client_id=h9none&response_type=code&scope=", null);
		assertEquals(400, authorization.getResponseCode());
		assertEquals("unauthorized_client", json(authorization).get("error"));
		// With redirect_uri but without response_type the answer is 400 invalid_request.
		authorization = call("/v1/authorization?client_id=h9none&redirect_uri=" + REDIRECT + "&scope=", null);
		assertEquals(400, authorization.getResponseCode());
		assertEquals("invalid_request", json(authorization).get("error"));
	}

	@Test
	public void windows8ClientGetsItsClientIdSignedByTheCa() throws Exception {
		RalsalorApplication application = TestApplications.androidApplication("h9win8", "default");
		// Relabels the only environment as WINDOWS8 by replacing its environment id.
		application.getEnvironments()[0].setId(new ApplicationEnvironmentId("h9win8", Environment.WINDOWS8, "1.0"));
		application.getEnvironments()[0].setAuthenticityRule(AuthenticityCheckRule.NONE);
		TestApplications.assertSuccess(TestApplications.mxbean().deployApplication(application, TestApplications.nextTransaction()));
		JSONObject csr = csr("h9win8");
		// The CSR's environment has to name the WINDOWS8 environment deployed above.
		csr.put("environment", "windows8");
		KeyPair device = TestCertificates.keyPair();
		HttpURLConnection registration = call("/v1/clients/instance/", "CSR=" + URLEncoder.encode(jws(csr, device), "UTF-8"));
		JSONObject registered = json(registration);
		assertEquals(registered.toString(), 200, registration.getResponseCode());
		// For this environment the response carries clientId as a JWS: its payload holds the id
		// derived as in the main test, and the key in its header must be the CA's public key.
		JWSParts clientId = new JWSParts((String) registered.get("clientId"));
		assertEquals(DigestUtils.sha1Hex(Base64.encodeBase64String(device.getPublic().getEncoded())), clientId.payload.get("clientId"));
		TestProject.enter();
		try {
			assertEquals(AuthorizationServer.getInstance().getCACertificate().getPublicKey(), clientId.getPublicKey());
		} finally {
			TestProject.leave();
		}
	}

	/**
	 * An application with an authenticity rule runs the authenticity realm before it registers a client; without the
	 * authenticity add-on (not part of this project) the realm passes, as on a development server.
	 */
	@Test
	public void registrationRunsTheAuthenticityRuleAndRefusesAnUnknownApplication() throws Exception {
		RalsalorApplication application = TestApplications.androidApplication("h9strong", "default");
		// With the BASIC rule and no authenticity add-on, registration still answers 200 with a
		// certificate.
		application.getEnvironments()[0].setAuthenticityRule(AuthenticityCheckRule.BASIC);
		TestApplications.assertSuccess(TestApplications.mxbean().deployApplication(application, TestApplications.nextTransaction()));
		HttpURLConnection registration = call("/v1/clients/instance/", "CSR=" + URLEncoder.encode(jws(csr("h9strong"), TestCertificates.keyPair()), "UTF-8"));
		assertEquals(200, registration.getResponseCode());
		assertTrue(json(registration).containsKey("certificate"));

		// h9unknown is never deployed, so its registration answers 400.
		registration = call("/v1/clients/instance/", "CSR=" + URLEncoder.encode(jws(csr("h9unknown"), TestCertificates.keyPair()), "UTF-8"));
		assertEquals(400, registration.getResponseCode());
	}

	@Test
	public void confidentialClientWithATrustedSignersCertificateGetsATokenForItsScope() throws Exception {
		// SIGNER is a path prefix relative to the working directory: .key holds a PEM PKCS#8
		// private key and .cer the signer's certificate.
		String pem = new String(Files.readAllBytes(Paths.get(SIGNER + ".key")), "UTF-8");
		// Removing the BEGIN and END lines leaves base64 with line breaks, which the codec skips
		// while decoding.
		PrivateKey signerKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
				Base64.decodeBase64(pem.replaceAll("-----[A-Z ]+-----", ""))));
		X509Certificate signer = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(SIGNER + ".cer"));
		KeyPair client = TestCertificates.keyPair();
		// The client key's certificate, issued by the trusted signer: the subject's UID becomes
		// the user id, and the JSON attributes set the allowed scope and a 120-second token
		// lifetime.
		X509Certificate certificate = CertificateGenerator.generateCertificate(client.getPublic(), "UID=h9confidential, DC=h9",
				"{\"scope\":\"wl_anonymousUserRealm\",\"tokenExpiration\":120}", signer, signerKey);
		JSONObject header = new JSONObject();
		header.put("alg", "RS256");
		JSONArray x5c = new JSONArray();
		// x5c holds the standard, not URL-safe, base64 DER of the certificate as a one-element
		// array.
		x5c.add(Base64.encodeBase64String(certificate.getEncoded()));
		header.put("x5c", x5c);
		JSONObject payload = new JSONObject();
		payload.put("timestamp", System.currentTimeMillis());
		String authorization = "MFPCert " + sign(header, payload, client);

		HttpURLConnection token = call("/v1/token", "grant_type=client_credentials&scope=wl_anonymousUserRealm", "Authorization", authorization);
		JSONObject tokenJson = json(token);
		assertEquals(tokenJson.toString(), 200, token.getResponseCode());
		// expires_in equals the certificate's tokenExpiration attribute.
		assertEquals(120L, ((Number) tokenJson.get("expires_in")).longValue());
		HttpURLConnection validation = call("/v1/token/validation", "token=" + tokenJson.get("access_token") + "&required_scope=wl_anonymousUserRealm");
		assertEquals(200, validation.getResponseCode());
		assertEquals("h9confidential", json(validation).get("user_id"));

		// Asking for a realm beyond the certificate's scope is refused with 400.
		token = call("/v1/token", "grant_type=client_credentials&scope=wl_anonymousUserRealm ProtectedAreaRealm", "Authorization", authorization);
		assertEquals(400, token.getResponseCode());
		assertTrue(WebAppServer.body(token).contains("Scope doesn't match certificate"));
		KeyPair untrusted = TestCertificates.keyPair();
		// Same client key and subject, but issued by a self-signed CA that the server is not
		// configured with; this certificate takes the place of the first in x5c, the header is
		// signed again, and the request is refused as unauthorized_client.
		x5c.set(0, Base64.encodeBase64String(CertificateGenerator.generateCertificate(client.getPublic(), "UID=h9confidential, DC=h9",
				"{\"scope\":\"wl_anonymousUserRealm\"}", TestCertificates.selfSigned(untrusted), untrusted.getPrivate()).getEncoded()));
		token = call("/v1/token", "grant_type=client_credentials&scope=wl_anonymousUserRealm", "Authorization", "MFPCert " + sign(header, payload, client));
		assertTrue(WebAppServer.body(token).contains("unauthorized_client"));
	}

	@Test
	public void testTokenAndPreviewRegistrationAreServed() throws Exception {
		// An empty POST to testtoken answers JSON whose Authorization is a complete Bearer header
		// value.
		HttpURLConnection testToken = call("/v1/testtoken", "");
		String authorization = (String) json(testToken).get("Authorization");
		assertTrue(authorization, authorization.startsWith("Bearer "));
		// split(" ")[1] takes the token after Bearer.
		HttpURLConnection validation = call("/v1/token/validation", "token=" + authorization.split(" ")[1] + "&required_scope=wl_antiXSRFRealm");
		assertEquals(200, validation.getResponseCode());
		// A negative accessTokenExpiration gives a token that has already expired, which the
		// guarded procedure refuses with 401 invalid_access_token.
		String expired = (String) json(call("/v1/testtoken", "accessTokenExpiration=-10")).get("Authorization");
		HttpURLConnection resource = procedure("device", expired);
		assertEquals(401, resource.getResponseCode());
		assertTrue(resource.getHeaderField("WWW-Authenticate").contains("invalid_access_token"));
		// in the token format, expires_in is the lifetime in seconds, as the token endpoint gives it
		assertEquals(7200L, ((Number) json(call("/v1/testtoken", "tokenFormat=token")).get("expires_in")).longValue());

		// Preview registration first answers 401 with the anti-XSRF challenge; repeating it with
		// the instance id gives a clientId and a clientSecret of ten characters each.
		String preview = "/v1/clients/preview/?applicationId=" + APP + "&applicationVersion=1.0&environment=android";
		HttpURLConnection registration = call(preview, "");
		assertEquals(401, registration.getResponseCode());
		String instanceId = (String) ((JSONObject) ((JSONObject) json(registration).get("challenges")).get("wl_antiXSRFRealm")).get("WL-Instance-Id");
		JSONObject client = json(call(preview, "", "WL-Instance-Id", instanceId));
		assertEquals(10, ((String) client.get("clientId")).length());
		assertEquals(10, ((String) client.get("clientSecret")).length());
	}
}
