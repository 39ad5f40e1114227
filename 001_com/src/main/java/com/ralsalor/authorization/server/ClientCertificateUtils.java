package com.ralsalor.authorization.server;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.security.CertificateGenerator;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * What a confidential client's certificate tells: the client id is the UID of its subject, as in
 * the certificates that the server issues ("UID=clientId, DC=applicationId"); the allowed scope
 * (realm names, separated by spaces) and the lifetime of its tokens in seconds are the attributes
 * "scope" and "tokenExpiration" of its client-attribute extension (CertificateGenerator's JSON).
 */
public class ClientCertificateUtils {

	static final String SCOPE_ATTRIBUTE = "scope";
	static final String TOKEN_EXPIRATION_ATTRIBUTE = "tokenExpiration";

	private ClientCertificateUtils() {
	}

	/**
	 * @throws InvalidNameException when the subject has no UID
	 */
	public static String getClientId(X509Certificate certificate) throws InvalidNameException {
		LdapName subject = new LdapName(certificate.getSubjectX500Principal().getName(X500Principal.RFC2253));
		for (Rdn rdn : subject.getRdns()) {
			if ("UID".equalsIgnoreCase(rdn.getType())) {
				return rdn.getValue().toString();
			}
		}
		throw new InvalidNameException("The certificate subject has no UID: " + subject);
	}

	/**
	 * The scope the certificate allows; empty when it names none.
	 */
	public static String getScope(X509Certificate certificate) throws IOException {
		Object scope = getAttributes(certificate).get(SCOPE_ATTRIBUTE);
		return scope == null ? "" : scope.toString();
	}

	/**
	 * The lifetime of the client's tokens in seconds, -1 when the certificate sets none.
	 */
	public static long getTokenExpiration(X509Certificate certificate) throws IOException {
		Object expiration = getAttributes(certificate).get(TOKEN_EXPIRATION_ATTRIBUTE);
		return expiration == null ? -1 : Long.parseLong(expiration.toString());
	}

	/**
	 * Whether the certificate is within its validity period now.
	 */
	public static boolean isValid(X509Certificate certificate) {
		try {
			certificate.checkValidity();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static JSONObject getAttributes(X509Certificate certificate) throws IOException {
		String extension = CertificateGenerator.getWlExtension(certificate);
		return extension == null ? new JSONObject() : JSONObject.parse(extension);
	}
}
