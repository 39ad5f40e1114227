/*
 * Abstract base for PKI integrations that validate certificates, generate them from identities
 * with CSRs, and map certificates back to identities. The constructor keeps an options map,
 * replacing null with an empty map, and subclasses read it through the final parameter helpers,
 * which delegate to UserCertificateUtil and wrap any failure as UserCertificatePKIBridgeException.
 * Non-abstract hooks have permissive defaults: every identity, CSR and certificate is accepted,
 * and initialization does nothing. Subclasses must supply certificate generation and identity
 * extraction.
 */
package com.ralsalor.core.auth.ext;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

public abstract class UserCertificatePKIBridge implements Serializable
{
	
	private static final long serialVersionUID = 8534979470435608735L;
	
	/**
	 * The map is kept as passed and is never null after construction.
	 */
	private Map<String, String> parametersSent;
	
	public UserCertificatePKIBridge(Map<String, String> options)
	{
		this.parametersSent = options;
		
		if(this.parametersSent == null)
		{
			this.parametersSent = new HashMap<String, String>();
		}
	}
	
	// java Enum cannot be extended in a child class
	public enum UserCertificateIdentityValidity {
	    /**
	     * UserCertificateLoginModule skips certificate checks entirely when given
	     * NO_USE_DEPENDENT_REALM_ONLY.
	     */
	    YES, NO_USE_DEPENDENT_REALM_ONLY, NO
	}

	/**
	 * A missing mandatory key throws, a missing optional key returns null, and values come back
	 * trimmed.
	 */
	protected final String getParameterFromKey(String key, boolean is_mandatory) throws UserCertificatePKIBridgeException 
	{
		try 
		{
			return UserCertificateUtil.getAuthenticationParameterFromOptions(key, is_mandatory, this.parametersSent);
		} 
		catch (Throwable e) 
		{
			throw new UserCertificatePKIBridgeException("Could not get parameter from key " + key, e);
		}
	}
	
	/**
	 * Also rejects values that are blank after trimming, e.g. "  " throws.
	 */
	protected final String getParameterFromKeyNotEmpty(String key) throws UserCertificatePKIBridgeException 
	{
		try 
		{
			return UserCertificateUtil.getAuthenticationParameterFromOptionsNotEmpty(key, this.parametersSent);
		} 
		catch (Throwable e) 
		{
			throw new UserCertificatePKIBridgeException("Could not get non-empty parameter from key " + key, e);
		}
	}
	
	/**
	 * Returns the held map itself, so changes made by the caller affect later lookups.
	 */
	protected final Map<String, String> getAllAvailableParameters()
	{
		return this.parametersSent;
	}
	
	/**
	 * Overridable hook; does nothing by default.
	 * @throws UserCertificatePKIBridgeException
	 */
	public void initializeOnLaunch() throws UserCertificatePKIBridgeException
	{
	}
	
	/**
	 * Overridable hook; does nothing by default.
	 * @throws UserCertificatePKIBridgeException
	 */
	public void initializeBeforeEachUse() throws UserCertificatePKIBridgeException
	{
	}
	
	public UserCertificateIdentityValidity isIdentityValidForCertificateGeneration(UserCertificateIdentity identity) throws UserCertificatePKIBridgeException{
		return UserCertificateIdentityValidity.YES;
	}

	public boolean isCSRValidForCertificateGeneration(String csr_base64) throws UserCertificatePKIBridgeException{
		return true;
	}

	/**
	 * By default the requirements carry only the user name and leave the other two values null;
	 * any failure reading the identity is wrapped.
	 */
	public UserCertificateCSRRequirements getCSRRequirementsForIdentity(UserCertificateIdentity identity) throws UserCertificatePKIBridgeException{
		try {
			return new UserCertificateCSRRequirements(identity.getUserName(), null, null);
		} catch (Exception e) {
			throw new UserCertificatePKIBridgeException("Could not create CSR requirements", e);
		}
	}

	public abstract X509Certificate generateCertificateFromIdentity(UserCertificateIdentityWithCSR identity)
			throws UserCertificatePKIBridgeException;

	/**
	 * The default accepts every certificate, and UserCertificateLoginModule.login returns this
	 * value as its result.
	 */
	public boolean isCertificateValid(X509Certificate certificate) throws UserCertificatePKIBridgeException {
		return true;
	}

	public abstract UserCertificateIdentity createIdentityFromCertificate(final X509Certificate certificate) throws UserCertificatePKIBridgeException;
}
