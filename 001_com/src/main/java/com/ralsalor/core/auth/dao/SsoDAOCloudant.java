/*
 * Stores SSO login contexts as Cloudant documents, one for each combination of device name, device
 * login module and SSO login module, with the document id built by SsoEntity.buildCloudantId. init
 * must run first, because every other method goes through the connector it creates from the
 * injected factory. Reads go through getSingleEntity, and SsoDAOHelper turns each entity into a
 * LoginContext, giving null when it is expired or empty, in which case the entity is deleted right
 * away. Each successful read and each save of an unchanged context moves the stored expiry forward
 * and writes the entity back.
 */
package com.ralsalor.core.auth.dao;

import com.ralsalor.core.auth.entities.SsoEntity;
import com.ralsalor.core.auth.impl.LoginContext;
import com.ralsalor.database.CloudantConnector;
import com.ralsalor.database.CloudantConnectorFactory;
import com.ralsalor.database.InitializableDAO;
import com.ralsalor.server.auth.api.UserIdentity;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Cloudant Implementation of the SSO Repository
 */
public class SsoDAOCloudant implements ISsoDAO, InitializableDAO
{
    /**
     * Null until init runs.
     */
    private CloudantConnector<SsoEntity> cloudantConnector;
    @Autowired
    private CloudantConnectorFactory factory;

    @Override
    public void init()
    {
        cloudantConnector = factory.<SsoEntity> createCloudantConnector(SsoEntity.class);
    }

	@Override
	public void saveOrUpdateLoginContext(UserIdentity deviceId, LoginContext loginContext) 
	{
        // The key uses the context's own login module name as the SSO module, so each module of a
        // device gets its own document.
        SsoEntity entity = getSingleEntity(deviceId, loginContext.getLoginModuleName());
        LoginContext savedLoginContext = (entity == null ? null : getLoginContextFromEntity(entity));

		// An unchanged context only gets a new expiry. An expired or empty one was already deleted
		// by getLoginContextFromEntity and comes back null, so it reaches the else branch and is
		// stored again as a new document.
		if (loginContext.equals(savedLoginContext)){
			// just update the timeout
			updateTimeout(entity, savedLoginContext);
			return;
		}
		
		//update / create new Sso Entity
		if (entity != null && savedLoginContext != null){
			SsoDAOHelper.updateEntity(entity, loginContext);
			cloudantConnector.update(entity);
		} 
		else{
			//create a new SsoEntity, and persist it
		    SsoEntity newEntity = SsoDAOHelper.createSsoEntity(deviceId, loginContext);
			cloudantConnector.store(newEntity);
		}
	}
	
	private SsoEntity getSingleEntity(UserIdentity deviceId, String ssoLoginModule)
	{
	    // Lookup is by document id rather than by query, so at most one entity can match.
	    return cloudantConnector.queryId(SsoEntity.buildCloudantId(deviceId.name, deviceId.loginModule, ssoLoginModule));
	}
	
	private LoginContext getLoginContextFromEntity(SsoEntity entity)
	{
	    LoginContext loginContext = SsoDAOHelper.getLoginContextFromSsoEntity(entity);
        if (loginContext == null)
        {
            deleteLoginContext(entity);
        }
        
        return loginContext;
	}
	
	@Override
	public LoginContext getLoginContext(UserIdentity deviceId, String ssoLoginModule)
	{
        SsoEntity entity = getSingleEntity(deviceId, ssoLoginModule);
        
        if (entity == null)
        {
            return null;
        }

        LoginContext lc = getLoginContextFromEntity(entity);
        if (lc != null)
        {
            // update the absolute timeout
            updateTimeout(entity, lc);
        }

        return lc;
	}

	@Override
	public void deleteLoginContext(UserIdentity deviceId, String ssoLoginModule) 
	{
        SsoEntity toDelete = getSingleEntity(deviceId, ssoLoginModule);
        if (toDelete == null)
        {
            return;
        }
        
		cloudantConnector.delete(toDelete);
	}

    @Override
    public void deleteExpiredLoginContexts() 
    {
        List<CloudantConnector.CloudantQueryIndexOperation> query = new ArrayList<>();
        // Selects documents whose expiration index value is at or before the current epoch
        // milliseconds, which are passed as a decimal string.
        query.add(new CloudantConnector.CloudantQueryIndexOperation(SsoEntity.IndexFields.EXPIRATION.toString(), CloudantConnector.IndexOperator.LESS_THAN_EQUAL, Long.toString(System.currentTimeMillis())));
        
        cloudantConnector.deleteBulkByIndex(query);
    }
    
    /**
     * Update the expiry timestamp for the given entity.
     *
     * @param entity
     *            the entity
     * @param loginContext
     *            the login context
     */
    private void updateTimeout(SsoEntity entity, LoginContext loginContext)
    {
        // The new expiry depends on configuration: either the context expiration minus the
        // configured window, or now plus the session timeout.
        entity.setExpires(SsoDAOHelper.getAbsoluteTimeoutInMillis(loginContext));
        cloudantConnector.update(entity);
    }
    
    /**
     * Delete the given entity.
     *
     * @param entity
     *            the entity
     */
    private void deleteLoginContext(SsoEntity entity)
    {
        cloudantConnector.delete(entity);
    }
}
