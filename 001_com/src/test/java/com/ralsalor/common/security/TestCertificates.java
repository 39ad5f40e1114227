/*
 * Test helpers: fresh RSA key pairs and a self-signed certificate for any pair, used both as a
 * trusted CA and as an untrusted issuer.
 */
package com.ralsalor.common.security;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;

/** Keys and a self-signed CA certificate for the tests. */
public class TestCertificates {

	public static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// 2048-bit keys; every call generates a new pair, so the wrong-key cases get a key
		// unrelated to any earlier one.
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	public static X509Certificate selfSigned(KeyPair keys) throws Exception {
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		// Subject and issuer are both CN=CA with serial 1; validity starts now and ends 3600000
		// ms, one hour, later, so such a certificate stops being valid after that.
		generator.setSerialNumber(BigInteger.ONE);
		generator.setIssuerDN(new X500Principal("CN=CA"));
		generator.setSubjectDN(new X500Principal("CN=CA"));
		generator.setNotBefore(new Date());
		generator.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
		generator.setPublicKey(keys.getPublic());
		generator.setSignatureAlgorithm("SHA256withRSA");
		return generator.generate(keys.getPrivate());
	}
}
