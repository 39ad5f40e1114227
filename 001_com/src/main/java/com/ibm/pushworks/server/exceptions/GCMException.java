package com.ibm.pushworks.server.exceptions;

/**
 * A custom exception for GCM API invocation, providing access to the {@code retry-after} value,
 * if specified. A value of -1 means that the provider has not
 * specified a cooldown period, and the caller may not retry the request anymore.
 */
public class GCMException extends Exception
{
	private static final long serialVersionUID= 6774174863429679519L;
	
	private int retryAfter;
	
	
	public GCMException(int retryAfter, String reason, Throwable e)
	{
		super("GCM Service invocation failed (reason: " + reason + ")", e);
		this.retryAfter= retryAfter;
	}
	
	public GCMException(int retryAfter, String reason)
	{
		this(retryAfter, reason, null);
	}
	
	public GCMException(String reason)
	{
		// Without a retry-after value the exception carries -1, so isRetryPossible returns false.
		this(-1, reason);
	}
	
	
	public int getRetryAfter()
	{
		return retryAfter;
	}
	
	public boolean isRetryPossible()
	{
		// Zero counts as retryable. Only negative values mean no retry.
		return retryAfter >-1;
	}
}
