package com.ralsalor.core.auth.ext;

import com.ibm.json.java.JSONObject;

import java.security.cert.X509Certificate;

/**
 * The readable fields of an X.509 certificate, as handed to a PKI adapter.
 */
public class X509CertificateContents {

	private final X509Certificate certificate;

	public X509CertificateContents(X509Certificate certificate) {
		this.certificate = certificate;
	}

	/**
	 * The subject's distinguished name.
	 */
	public String getDN() {
		return certificate.getSubjectX500Principal().getName();
	}

	public JSONObject createJSONObject() {
		JSONObject json = new JSONObject();
		json.put("subjectDN", getDN());
		json.put("issuerDN", certificate.getIssuerX500Principal().getName());
		json.put("serialNumber", certificate.getSerialNumber().toString(16));
		json.put("notBefore", certificate.getNotBefore().getTime());
		json.put("notAfter", certificate.getNotAfter().getTime());
		return json;
	}
}
