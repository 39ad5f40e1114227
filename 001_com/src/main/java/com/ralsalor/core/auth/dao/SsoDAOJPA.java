package com.ralsalor.core.auth.dao;

import com.ralsalor.core.auth.entities.SsoEntity;
import com.ralsalor.core.auth.impl.LoginContext;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.database.api.JpaDaoHelper;

import java.security.PrivilegedAction;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.orm.jpa.support.JpaDaoSupport;

/**
 * JPA Implementation of the SSO DAO interface
 */
public class SsoDAOJPA extends JpaDaoSupport implements ISsoDAO
{

	@Override
	public void saveOrUpdateLoginContext(final UserIdentity deviceId, final LoginContext loginContext) 
	{
		// The lookup and the merge run inside the same doInTransaction call with REQUIRED
		// propagation.
		RssBrokerUtils.<Void>doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Void>() {
			@Override
			public Void run() {
				
				// getLoginContext has side effects. It extends the expiry of a live context and
				// deletes an expired or empty one, so an unchanged context needs no further write
				// here.
				LoginContext savedLoginContext = getLoginContext(deviceId, loginContext.getLoginModuleName());
				if (loginContext.equals(savedLoginContext)) {
					// the timeout was already extended by getLoginContext
					return null;
				}
				
				//else create new Sso Entity, and merge it
				SsoEntity ssoEntity = SsoDAOHelper.createSsoEntity(deviceId,loginContext);
				// merge updates an existing row with the same identity instead of failing the way
				// persist would, so one call covers both create and update.
				getJpaTemplate().merge(ssoEntity);
				return null;
			}
		});
	}
	
	/**
	 * updates the expire time of an existing sso entity
	 * @param deviceId
	 * 		device id
	 * @param loginContext
	 * 		login context
	 */
	private void updateTimeout(final UserIdentity deviceId, final LoginContext loginContext)
	{
		RssBrokerUtils.<Void> doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Void>(){
			@Override
			public Void run() 
			{
				// Named-query parameters in order are the new expiry, device name, device login
				// module and the SSO login module taken from the context.
				JpaDaoHelper.bulkUpdate(getJpaTemplate(),"SsoEntity.updateExpiresForDeviceIdAndDeviceLoginModuleAndSsoLoginModule", SsoDAOHelper.getAbsoluteTimeoutInMillis(loginContext),deviceId.name,deviceId.loginModule,loginContext.getLoginModuleName());
				return null;	
			}		
			
		});
	}
	
	@Override
	public LoginContext getLoginContext(UserIdentity deviceId, String ssoLoginModule)
	{
		
		List<SsoEntity> ssoEntities = JpaDaoHelper.executeQuery(getJpaTemplate(),"SsoEntity.getByDeviceAndDeviceLoginModuleAndSsoLoginModule", deviceId.name,deviceId.loginModule,ssoLoginModule);
		// Throws if the query returns more than one row for the combination.
		SsoEntity entity = SsoDAOHelper.getSingleEntityFromSsoEntitiesList(ssoEntities);
		
		if(entity==null){
			return null;
		}
	
		LoginContext loginContext = SsoDAOHelper.getLoginContextFromSsoEntity(entity);
		
		// A valid context has its lifetime extended on every read. An expired or empty row is
		// deleted here rather than returned.
		if(loginContext != null){
			//extend timeout and return the login context
			updateTimeout(deviceId, loginContext);
		}else{
			//delete the login context if it is expired or doesn't exist
			 this.deleteLoginContext(deviceId, ssoLoginModule);
		}
		
		return loginContext;
		
	}
	
	
	/**
	 * delete sso entity by device ID, device login module and sso login module
	 * @param deviceId
	 * 		device id
	 * @param ssoLoginModule
	 * 		ssologin module
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void deleteLoginContext(final UserIdentity deviceId, final String ssoLoginModule) 
	{
		RssBrokerUtils.<Void> doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Void>(){
			@Override
			public Void run() 
			{
				JpaDaoHelper.bulkUpdate(getJpaTemplate(),"SsoEntity.deleteByDeviceAndDeviceLoginModuleAndSsoLoginModule", deviceId.name,deviceId.loginModule,ssoLoginModule);
				return null;	
			}		
			
		});

	}
	
	@SuppressWarnings("unchecked")
    @Override
	public void deleteExpiredLoginContexts(){
		RssBrokerUtils.<Void> doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Void>(){
			@Override
			public Void run() 
			{
				// Removes rows whose expiry the named query finds past the current time.
				JpaDaoHelper.bulkUpdate(getJpaTemplate(),"SsoEntity.deleteWhereExpired" ,new Timestamp(System.currentTimeMillis()));
				return null;	
			}		
			
		});
	}

}
