package com.ralsalor.core.auth.dao;

import com.ralsalor.core.auth.entities.SsoEntity;
import com.ralsalor.core.auth.impl.LoginContext;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;
import com.ralsalor.server.util.ConfigurationUtils;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

/**
 * Class holding common functions between the JPA and Cloudant SSO DAO Implementations
 *
 */
public class SsoDAOHelper
{
    // Cache of the session timeout in milliseconds. 
    // If null, the default session timeout will be used.
    protected static Long sessionTimeoutMillis = null;
    
	/**
	 * Get the SSO Entity, from a List of SsoEntity
	 *
	 * @param ssoEntities List of SsoEntity objects, expecting either an empty List, or a List of a single SsoEntity
	 * @return the SsoEntity item from ssoEntities, or null if ssoEntities is empty
	 */
	public static SsoEntity getSingleEntityFromSsoEntitiesList(List<SsoEntity> ssoEntities)
	{
		// More than one entity for the same device, device login module and SSO login module is
		// treated as corrupt data and throws. A null list throws NullPointerException on size().
		if (ssoEntities.size() > 1){
			throw new RuntimeException("shouldn't have more than one for combination");
		}
		
		if (ssoEntities.size() == 0){
			return null;
		}
		
		
		return ssoEntities.get(0);
	}
	
	/**
	 * From a List of SsoEntity get the corresponding LoginContext, or null if the SsoEntity is empty
	 *
	 * @param ssoEntities List of SsoEntity objects, expecting either an empty List, or a List of a single SsoEntity
	 * @return the LoginContext from the SsoEntity, or null if the list of the SsoEntity is empty
	 */
	public static LoginContext getLoginContextFromSsoEntitiesList(List<SsoEntity> ssoEntities)
	{
		SsoEntity entity = getSingleEntityFromSsoEntitiesList(ssoEntities);
		if(entity==null){
			return null;
		}
		
		return getLoginContextFromSsoEntity(entity);
	}
	
	/**
	 * From SsoEntity get the corresponding LoginContext, or null if the SsoEntity is expired or contains no LoginContext
	 *
	 * @param entity SsoEntity object
	 * @return the LoginContext from the SsoEntity, or null if the ssoEntity is expired or the Login Context is null 
	 */
	public static LoginContext getLoginContextFromSsoEntity(SsoEntity entity)
	{
		// only get the most up-to-date login context, mark it as was not transmitted, yet.
    	Date now = new Date();
    	Timestamp timeout = entity.getExpires(); 
    	String loginContextString = entity.getLoginContext();
        // A stored context counts as valid only while its expiry is strictly after now. Expires
        // must be set whenever a login context string is stored, or this check throws.
        if (loginContextString != null && (timeout.after(now)))
        {
        	LoginContext loginContext = LoginContext.deserializeBase64LoginContext(loginContextString);
        	loginContext.setIdentitySent(false);
        	return loginContext;
        }else{
        	//this login context has been expired or is empty
        	return null;
        }
	}
	
	/**
	 * Creates a new SsoEntity based on a UserIdentity and LoginContext
	 *
	 * @param deviceId
	 *            the device id
	 * @param loginContext
	 *            the login context
	 * @return A new SsoEntity
	 */
    public static SsoEntity createSsoEntity(UserIdentity deviceId,
			LoginContext loginContext) {
		SsoEntity ssoEntity = new SsoEntity(deviceId, loginContext,
				getAbsoluteTimeoutInMillis(loginContext));
		return ssoEntity;
	}
    
	/**
	 * Update SsoEntity with a LoginContext and a new absolute timeout 
	 *
	 * @param entity the SsoEntity to update
	 * @param loginContext the LoginContext used to update the entity
	 */
	public static void updateEntity(SsoEntity entity, LoginContext loginContext) {
		entity.setLoginContext(LoginContext.serializeToBase64(loginContext));
		entity.setExpires(getAbsoluteTimeoutInMillis(loginContext));
	}

    /**
     * Get the absolute timeout timestamp for the given login context: the login context expiration minus the
     * expiration window when session independent, otherwise now + session timeout
     * 
     * @param loginContext
     *            the login context
     * @return the absolute timeout timestamp for the login context
     */
    public static Timestamp getAbsoluteTimeoutInMillis(final LoginContext loginContext)
    {
        // The property is read in seconds and converted to milliseconds. For example, 60 becomes
        // 60000.
        int expirationWindow = 1000 * RalsalorConfiguration.getInstance().getIntProperty("mfp.attrStore.realms.expirationWindow");
        if (RalsalorConfiguration.getInstance().isSessionIndependent())
        {
            // Session independent: the stored copy expires one window before the context itself.
            // For example, expiration at T and a 60 s window gives T - 60000 ms.
            return new Timestamp(loginContext.getExpirationTimeInMillis() - expirationWindow);
        }
        else
        {
            // Session dependent: this is a sliding expiry, so every call pushes it to now plus the
            // session timeout.
            return new Timestamp(System.currentTimeMillis() + getSessionTimeout());
        }
    }

    private static long getSessionTimeout()
    {
        // When no cached value has been set, the configured timeout is read again on every call.
        if (sessionTimeoutMillis == null)
        {
            // Seconds to milliseconds. For example, 1800 s becomes 1800000 ms.
            return Long.valueOf(ConfigurationUtils.getConfiguredTimeoutInSecs() * 1000);
        }
        else
        {
            return sessionTimeoutMillis;
        }
    }
}
