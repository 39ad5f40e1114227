/*
 * Immutable description of one realm entry in a security test: the realm name, its step, the kind
 * of authentication it is, and, for device or direct-update entries, the provisioning type or
 * update mode. Each constructor derives these final fields from a different schema test type or
 * from plain arguments. getName returns the realm name that realm checks compare against the
 * context's successful realms.
 */
package com.ralsalor.core.auth.impl;

import com.ralsalor.core.auth.schema.DirectUpdateModeType;
import com.ralsalor.core.auth.schema.ProvisioningType;
import com.ralsalor.core.auth.schema.TestAppAuthenticityType;
import com.ralsalor.core.auth.schema.TestDeviceIdType;
import com.ralsalor.core.auth.schema.TestDirectUpdateType;
import com.ralsalor.core.auth.schema.TestType;
import com.ralsalor.core.auth.schema.TestUserType;

public class SecurityEntry {
	
	public static enum SecurityType {CUSTOM_AUTH, DEVICE_AUTH, USER_AUTH};
	
	final private SecurityType type;
	final private String realmName;
	final private short step;
	final private ProvisioningType provType;
	final private DirectUpdateModeType mode;
	
	
	public SecurityEntry(TestType t) 
	{
		provType = null;
		
		// The internal user ID flag takes precedence over the internal device ID flag, and with
		// neither set the entry is CUSTOM_AUTH.
		if (t.isIsInternalUserID() != null && t.isIsInternalUserID() == Boolean.TRUE)
		{
			type = SecurityType.USER_AUTH;
		}
		else if (t.isIsInternalDeviceID() != null && t.isIsInternalDeviceID() == Boolean.TRUE)
		{
			type = SecurityType.DEVICE_AUTH;
		}
		else
		{
			type = SecurityType.CUSTOM_AUTH;
		}
		realmName = t.getRealm();
		// A missing step defaults to 1.
		if (t.getStep() != null)
		{
			step = t.getStep().shortValue();
		}
		else
		{
			step = 1;
		}
		
		// The update mode is kept only for the direct-update realm. The test's realm must be
		// non-null, since equals is called on it.
		if (t.getRealm().equals("wl_directUpdateRealm"))
		{
			mode = t.getMode();
		}
		else 
		{
			mode = null;
		}
	}
	
	public SecurityEntry(String realmName, int step)
	{
		mode = null;
		provType = null;
		this.realmName = realmName;
		type = SecurityType.CUSTOM_AUTH;
		// The int is narrowed to short, so 40000 is stored as -25536.
		this.step = (short) step;
	}
	
	public SecurityEntry(TestAppAuthenticityType t, String name4realm)
	{
		type = SecurityType.CUSTOM_AUTH;
		realmName = name4realm;
		step = 1;
		provType = null;	
		mode = null;
	}
	
	public SecurityEntry(TestDeviceIdType t)
	{
		type = SecurityType.DEVICE_AUTH;
		step = 1;
		provType = t.getProvisioningType();
		
		// NONE and AUTO map to fixed realm names, and CUSTOM takes the test's own realm. Any other
		// value, including null, leaves the realm name null.
		if (provType == ProvisioningType.NONE)
		{
			realmName = "wl_deviceNoProvisioningRealm";
		}
		else if (provType == ProvisioningType.AUTO)
		{
			realmName = "wl_deviceAutoProvisioningRealm";
		}
		else if (provType == ProvisioningType.CUSTOM)
		{
			realmName = t.getRealm();
		}
		else
		{
			realmName = null;
		}
		
		mode = null;
	}

	public SecurityEntry(TestUserType t, short stepNo)
	{
		type = SecurityType.USER_AUTH;
		realmName = t.getRealm();
		step = stepNo;
		provType = null;	
		mode = null;
	}
	
	// direct update test entry
	public SecurityEntry(TestDirectUpdateType t)
	{
		type = SecurityType.CUSTOM_AUTH;
		realmName = "wl_directUpdateRealm";
		step = 1;
		// A null test is accepted and gives a direct-update entry with no mode.
		if (t != null)
		{
			mode = t.getMode();
		}
		else 
		{
			mode = null;
		}
		provType = null;	
	}
	
	public short getStep()
	{
		return step;
	}
	
	public ProvisioningType getProvType()
	{
		return provType;
	}
	
	public DirectUpdateModeType getMode()
	{
		return mode;
	}
	
	public String getName()
	{
		return realmName;
	}
	
	public SecurityType getType()
	{
		return type;
	}
	
	@Override
	public String toString()
	{
		// A user realm "r" at step 2 prints as "r step=2 type=USER_AUTH".
		return realmName + " step=" + step + " type=" + type;
	}

}
