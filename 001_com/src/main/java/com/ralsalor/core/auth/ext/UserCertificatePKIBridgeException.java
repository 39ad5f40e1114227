/*
 * Checked exception for PKI bridge failures, holding a message and optionally the underlying
 * cause.
 */
package com.ralsalor.core.auth.ext;

public class UserCertificatePKIBridgeException extends Exception
{
	private static final long serialVersionUID = -8133494604858209018L;

	public UserCertificatePKIBridgeException(String message)
	{
		super(message);
	}
	
	public UserCertificatePKIBridgeException(String message, Throwable _throwable)
	{
		super(message, _throwable);
	}
}
