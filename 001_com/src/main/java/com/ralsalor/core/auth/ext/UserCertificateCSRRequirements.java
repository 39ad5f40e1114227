package com.ralsalor.core.auth.ext;

import com.ibm.json.java.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that contains information the server requires to be present in a CSR so that it will issue a certificate. 
 *
 */
public final class UserCertificateCSRRequirements {
	
	/**
	 * The common name entry for the CSR. Must not be null or empty.
	 */
	private String cn;
	
	/**
	 * All attributes in this map will be included in the Subject line of the CSR.
	 */
	private Map<String, String> subject;
	
	/**
	 * All attributes here will be included on the CSR.
	 */
	private Map<String, String> attributes;

	public UserCertificateCSRRequirements(String common_name, Map<String, String> required_subject, Map<String, String> required_attributes) throws Exception 
	{
		init(common_name, required_subject, required_attributes);
	}
	
	public UserCertificateCSRRequirements(String common_name) throws Exception 
	{
		init(common_name, null, null);
	}
	
	private void init(String common_name, Map<String, String> required_subject, Map<String, String> required_attributes) throws Exception 
	{
		this.cn = common_name;
		this.subject = required_subject;
		this.attributes = required_attributes;
		
		if (this.cn == null || this.cn.isEmpty())
		{
			throw new Exception("Passed null or empty common name. This is forbidden");
		}
		
		if (this.attributes == null)
		{
			this.attributes = new HashMap<String, String>();
		}
		
		if (this.subject == null)
		{
			this.subject = new HashMap<String, String>();
		}
	}
	
	public JSONObject createJSONObject()
	{
		//Create subject object
		JSONObject jsonSubject = new JSONObject();
		jsonSubject.put("CN", this.cn);
		
		for (Object key : this.subject.keySet())
		{
			String keyStr = (String) key;
			jsonSubject.put(keyStr, this.subject.get(keyStr));
		}
		
		//Create attributes object
		JSONObject jsonAttributes = new JSONObject();
		
		for (Object key : this.attributes.keySet())
		{
			String keyStr = (String) key;
			jsonAttributes.put(keyStr, this.attributes.get(keyStr));
		}
		
		//Create requirements object
		JSONObject jsonRequirements = new JSONObject();
		jsonRequirements.put("subject", jsonSubject);
		jsonRequirements.put("attributes", jsonAttributes);
		
		return jsonRequirements;
	}
}
