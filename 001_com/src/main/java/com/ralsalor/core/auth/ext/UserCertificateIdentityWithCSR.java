/*
 * Extends the certificate identity with the text of a certificate signing request, which
 * UserCertificateEmbeddedPKI decodes as Base64. Each constructor builds the base identity first
 * and then stores the CSR, turning null into "". JSON output adds the CSR under "csr".
 */
package com.ralsalor.core.auth.ext;

import com.ibm.json.java.JSONObject;
import com.ralsalor.server.auth.api.UserIdentity;

import java.util.Map;
import java.util.Set;

public class UserCertificateIdentityWithCSR extends UserCertificateIdentity {

	
	private String userCSR;
	
	
	public UserCertificateIdentityWithCSR(String user_name, String user_display_name,
			Map<String, Object> user_attributes, Set<String> user_roles, Object user_credentials,
			String device_id, String app_id, String csr) {
		super(user_name, user_display_name, user_attributes, user_roles, user_credentials, device_id, app_id);

		init(csr);
	}
	
	
	public UserCertificateIdentityWithCSR(UserIdentity user_identity, String device_id, String app_id, String csr) {
		super(user_identity, device_id, app_id);
		init(csr);
	}
	

	/**
	 * The copy shares the source's attribute map and role set instead of duplicating them.
	 */
	public UserCertificateIdentityWithCSR(UserCertificateIdentity user_cert_identity, String csr) {
		super(user_cert_identity.getUserName(), user_cert_identity.getUserDisplayName(), 
				user_cert_identity.getUserAttributes(), user_cert_identity.getUserRoles(),
				user_cert_identity.getUserCredentials(), user_cert_identity.getDeviceId(),
				user_cert_identity.getAppId());
		init(csr);
	}
	
	
	private void init(String csr) {
		this.userCSR = csr;
		
		if(this.userCSR == null) {
			this.userCSR = "";
		}
	}
	
	
	public String getCSR() {
		return this.userCSR;
	}
	
	
	@Override
	public JSONObject createJSONObject()  {
		JSONObject base = super.createJSONObject();
		// Adds the CSR to the base JSON, which already holds the ids and the user identity.
		base.put("csr",  this.userCSR);
		
		return base;
	}	
}
