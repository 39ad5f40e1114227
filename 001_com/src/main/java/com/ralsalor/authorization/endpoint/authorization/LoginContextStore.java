/*
 * Persists the login contexts granted to a client, one per realm name, in a distributed attribute
 * store scoped to that client and to either a given session id or a fixed shared one. Each
 * constructor opens the store handler and then logs out any contexts the store reports as expired.
 * storeLoginContexts replaces the whole stored set and commits it. getLoginContexts reads
 * everything back and drops successful logins whose remaining lifetime exceeds the realm's
 * configured expiration. Store I/O and missing-session failures surface as
 * AuthorizationStoreException.
 */
package com.ralsalor.authorization.endpoint.authorization;

import com.ralsalor.core.attrstore.AttributeData;
import com.ralsalor.core.attrstore.DistributedAttributeStoreFactory;
import com.ralsalor.core.attrstore.IDistributedAttributeStoreHandler;
import com.ralsalor.core.attrstore.SessionDoesNotExistException;
import com.ralsalor.core.auth.ext.WebSphereLoginModule;
import com.ralsalor.core.auth.impl.LoginConfigurationServiceBean;
import com.ralsalor.core.auth.impl.LoginContext;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An attribute store for the authorization server to store LoginContext objects for each realm that
 * was granted to the client. The left side of the map is a well known realm name for a realm, and
 * its accompanying right side is the LoginContext instance.<br />
 * For example:<br />
 * "SocialLogin": WebSphereLoginModule<br />
 * "Username": UserLoginModule<br />
 *
 */
@SuppressWarnings("rawtypes")
public class LoginContextStore {
	public static final String REALM_DATA_CONSUMER_ID = "authorization_server_realm_data";
	public static final String EXPIRATION_WINDOW_PROPERTY = "mfp.attrStore.realms.expirationWindow";
	/**
	 * The property is read in seconds once, when the class loads, and turned into milliseconds; a
	 * value of 60 gives 60000.
	 */
	public static final long contextExpirationWindowInMillis = 1000 * RalsalorConfiguration.getInstance().getIntProperty(EXPIRATION_WINDOW_PROPERTY);
	/**
	 * Session key used by the two-argument constructor, so every such store for one client id
	 * shares the same attributes.
	 */
	private static final String STATELESS_SESSION_ID = "constantClientSessionId";
	private final IDistributedAttributeStoreHandler attributesStore;
	/**
	 * Consulted only when filtering in getLoginContexts, to look up a realm's configured
	 * expiration.
	 */
	private LoginConfigurationServiceBean loginConfigService;

	/**
	 * Serializable wrapper that holds the LoginContext inside AttributeData; both readers in this
	 * class cast the stored data back to this type, so anything stored under this consumer id must
	 * be wrapped this way.
	 */
	private static class RealmAttributeValue implements Serializable {
		private static final long serialVersionUID = 5645183366661072934L;
		private LoginContext loginContext;

		public RealmAttributeValue(LoginContext loginContext) {
			this.loginContext = loginContext;
		}

		public LoginContext getLoginContext() {
			return loginContext;
		}
	}

	public LoginContextStore(String clientId, String sessionId, LoginConfigurationServiceBean loginConfigService) throws AuthorizationStoreException {
		this.loginConfigService = loginConfigService;
		try {
			this.attributesStore = DistributedAttributeStoreFactory.getInstance().getAttributeHandler("tenant", REALM_DATA_CONSUMER_ID, clientId,
					sessionId, contextExpirationWindowInMillis);
		} catch (IOException e) {
			throw new AuthorizationStoreException(e);
		}
		logoutFromExpiredRealms();
	}

	public LoginContextStore(String clientId, LoginConfigurationServiceBean loginConfigService) throws AuthorizationStoreException {
		this.loginConfigService = loginConfigService;
		try {
			this.attributesStore = DistributedAttributeStoreFactory.getInstance().getAttributeHandler("tenant", REALM_DATA_CONSUMER_ID, clientId,
					STATELESS_SESSION_ID, contextExpirationWindowInMillis);
		} catch (IOException e) {
			throw new AuthorizationStoreException(e);
		}
		logoutFromExpiredRealms();
	}

	/**
	 * Calls logout on each context the store reports as expired, except those whose login module
	 * is a WebSphereLoginModule; nothing is removed from the store here.
	 */
	@SuppressWarnings("unchecked")
	private void logoutFromExpiredRealms() {
		Map<String, AttributeData> expiredAttributes = attributesStore.getExpiredAttributes();
		LoginContext currentContext = null;
		for (Map.Entry<String, AttributeData> expiredEntry : expiredAttributes.entrySet()) {
			currentContext = ((RealmAttributeValue)expiredEntry.getValue().getData()).getLoginContext();
	        if (currentContext.getLoginModule() instanceof WebSphereLoginModule) {
	        	// WebSphere credentials are not logged out programmatically
	        	continue;
	        }
	        currentContext.logout();
		}
	}

	/**
	 * @param loginContexts If the given loginContexts is empty, the contents of the store will be deleted
	 * @throws AuthorizationStoreException
	 */
	@SuppressWarnings("unchecked")
	public void storeLoginContexts(Map<String, LoginContext> loginContexts) throws AuthorizationStoreException {
	    try {
    		// Everything is deleted before writing, so afterwards the store holds exactly the
    		// given map; a null or empty map leaves it empty once committed.
    		this.attributesStore.deleteAll();
    		if (loginContexts != null) {
	    		Iterator<Entry<String, LoginContext>> entries = loginContexts.entrySet().iterator();
	    		while (entries.hasNext()) {
	    			Entry<String, LoginContext> entryLoginContext = entries.next();
	        		LoginContext loginContext = entryLoginContext.getValue();
					RealmAttributeValue attrValue = new RealmAttributeValue(loginContext);
					// Each realm entry is stored with that context's own expiration time and
					// cross-session flag.
					this.attributesStore.set(entryLoginContext.getKey(), new AttributeData(attrValue, loginContext.getExpirationTimeInMillis(),
							loginContext.isCrossSession()));
	        	}
    		}
    		// Commits the delete and all sets together; a failure in any earlier step throws
    		// before reaching it.
    		this.attributesStore.commit();
		} catch (IOException e) {
			throw new AuthorizationStoreException(e);
		} catch (SessionDoesNotExistException e) {
			throw new AuthorizationStoreException(e);
		}
	}

	public Map<String, LoginContext> getLoginContexts() throws AuthorizationStoreException {

		try {
			Map<String, AttributeData> realmAttributes = attributesStore.getAll();
			Map<String, LoginContext> validLoginContexts = new ConcurrentHashMap<String, LoginContext>();

			for(Map.Entry<String, AttributeData> realmEntry : realmAttributes.entrySet()) {
				RealmAttributeValue attributeValue = (RealmAttributeValue) realmEntry.getValue().getData();
				LoginContext loginContext = attributeValue.getLoginContext();
				long remainingExpirationTime = getRemainingExpirationTime(loginContext);
				long configExpTime = getConfigExpirationTime(loginContext);
				// A context is kept if its login did not succeed, or if its remaining lifetime is
				// no longer than the realm's configured expiration. With a configured 300 seconds
				// (300000 ms), a context expiring in 200000 ms is kept and one expiring in 400000
				// ms is dropped; a context with no expiry (-1) is kept only when the realm is also
				// configured with -1.
				if(!loginContext.isLoginSuccessfull() || remainingExpirationTime <= configExpTime ) {
					validLoginContexts.put(realmEntry.getKey(), attributeValue.getLoginContext());
				}
			}
			return validLoginContexts;
		} catch (IOException e) {
			throw new AuthorizationStoreException(e);
		} catch (SessionDoesNotExistException e) {
			throw new AuthorizationStoreException(e);
		}

	}

	/**
	 * Converts the realm's configured expiration from seconds to milliseconds, mapping -1 to
	 * Long.MAX_VALUE so an unlimited realm never drops a context.
	 */
	private long getConfigExpirationTime(LoginContext loginContext) {
		long configExpTime;
		String loginName = loginContext.getLoginModuleName();
		long expirationInSeconds = loginConfigService.getExpirationInSeconds(loginName);	
		if(expirationInSeconds == -1) {
			configExpTime = Long.MAX_VALUE;
		} else {
			configExpTime = expirationInSeconds*1000;
		}
		return configExpTime;
	}

	/**
	 * Milliseconds from now until the context expires; the value is negative once the expiration
	 * time has passed, and -1 maps to Long.MAX_VALUE.
	 */
	private long getRemainingExpirationTime(LoginContext loginContext) {
		long expirationTimeInMillis = loginContext.getExpirationTimeInMillis();
		long remainingExpirationTime;
		if(expirationTimeInMillis == -1) {
			remainingExpirationTime = Long.MAX_VALUE;
		} else {
			remainingExpirationTime = expirationTimeInMillis - System.currentTimeMillis();
		}
		return remainingExpirationTime;
	}

}
