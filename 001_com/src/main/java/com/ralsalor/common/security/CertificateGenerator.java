package com.ralsalor.common.security;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Issues the client certificates that the server's CA signs: the subject is the client's
 * distinguished name, and the attributes that the server keeps for the client, as JSON text, go
 * in a certificate extension of their own.
 */
public class CertificateGenerator {

	/**
	 * The extension that holds the client's attributes, beside those of the device id
	 * (...256.1) and the application id (...256.2).
	 */
	public static final String WL_EXTENSION_OID = "1.3.6.1.4.1.2.6.256.3";

	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
	private static final int VALIDITY_YEARS = 10;

	private static final SecureRandom random = new SecureRandom();

	private CertificateGenerator() {
	}

	/**
	 * @param extension the client's attributes as JSON text, or null for none
	 */
	public static X509Certificate generateCertificate(PublicKey publicKey, String subjectDN, String extension,
			X509Certificate caCertificate, PrivateKey caPrivateKey) throws GeneralSecurityException {
		Date start = new Date();
		Calendar end = Calendar.getInstance();
		end.setTime(start);
		end.add(Calendar.YEAR, VALIDITY_YEARS);

		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		generator.setSerialNumber(new BigInteger(64, random));
		generator.setIssuerDN(caCertificate.getSubjectX500Principal());
		generator.setSubjectDN(new X500Principal(subjectDN));
		generator.setNotBefore(start);
		generator.setNotAfter(end.getTime());
		generator.setPublicKey(publicKey);
		generator.setSignatureAlgorithm(SIGNATURE_ALGORITHM);
		if (extension != null) {
			generator.addExtension(WL_EXTENSION_OID, false, new DERUTF8String(extension));
		}
		return generator.generate(caPrivateKey);
	}

	/**
	 * The client's attributes that the certificate carries, as JSON text, or null when it has none.
	 */
	public static String getWlExtension(X509Certificate certificate) throws IOException {
		byte[] value = certificate.getExtensionValue(WL_EXTENSION_OID);
		if (value == null) {
			return null;
		}
		DEROctetString octets = (DEROctetString) ASN1Object.fromByteArray(value);
		return ((DERUTF8String) ASN1Object.fromByteArray(octets.getOctets())).getString();
	}
}
