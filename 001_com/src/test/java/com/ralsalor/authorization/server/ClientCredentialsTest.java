/*
 * Tests two building blocks directly, without HTTP: Crypter's encryption of grant-code JSON, and
 * how ClientCertificateUtils reads a certificate that has neither attributes nor a UID.
 */
package com.ralsalor.authorization.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.ralsalor.common.security.CertificateGenerator;
import com.ralsalor.common.security.TestCertificates;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;

import org.junit.Test;

/** What the token endpoint rests on: grant codes that only this server's key opens, and confidential clients' certificates without attributes (AuthorizationFlowTest takes one with them over HTTP). */
public class ClientCredentialsTest {

	@Test
	public void grantCodeDecryptsOnlyWithTheSameKeyAndUnchanged() throws Exception {
		Crypter crypter = new Crypter(new byte[] { 1, 2, 3 });
		String code = crypter.encrypt("{\"clientId\":\"c1\"}");
		// Encryption differs on each call, so the same text gives two different codes that both
		// decrypt back to it.
		assertNotEquals(code, crypter.encrypt("{\"clientId\":\"c1\"}"));
		assertEquals("{\"clientId\":\"c1\"}", crypter.decrypt(code));
		// The altered code swaps its last two characters for AA or BB, whichever differs from the
		// current ending, so the text always changes; abc is far too short to be a code. Both must
		// throw IllegalArgumentException rather than return other text.
		for (String refused : new String[] { code.substring(0, code.length() - 2) + (code.endsWith("AA") ? "BB" : "AA"), "abc" }) {
			try {
				crypter.decrypt(refused);
				fail("decrypted " + refused);
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			// A key differing in a single byte fails the same way.
			new Crypter(new byte[] { 1, 2, 4 }).decrypt(code);
			fail("decrypted with another key");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void certificateWithoutAttributesOrUidGivesNoScopeNoLifetimeNoClientId() throws Exception {
		KeyPair ca = TestCertificates.keyPair();
		X509Certificate caCertificate = TestCertificates.selfSigned(ca);
		KeyPair client = TestCertificates.keyPair();
		// Subject CN only, with null attributes.
		X509Certificate bare = CertificateGenerator.generateCertificate(client.getPublic(), "CN=c2", null, caCertificate, ca.getPrivate());
		// No attributes give an empty scope and a lifetime of -1, and a subject without UID makes
		// getClientId throw InvalidNameException.
		assertEquals("", ClientCertificateUtils.getScope(bare));
		assertEquals(-1, ClientCertificateUtils.getTokenExpiration(bare));
		try {
			ClientCertificateUtils.getClientId(bare);
			fail("a subject without UID gave a client id");
		} catch (InvalidNameException expected) {
		}
	}
}
