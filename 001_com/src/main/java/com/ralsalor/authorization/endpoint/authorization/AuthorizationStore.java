package com.ralsalor.authorization.endpoint.authorization;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.core.attrstore.AttributeData;
import com.ralsalor.core.attrstore.DistributedAttributeStoreFactory;
import com.ralsalor.core.attrstore.IDistributedAttributeStoreHandler;
import com.ralsalor.core.util.RssBrokerUtils;

import java.io.Serializable;

/**
 * Interface to the store part of the authorization endpoint.
 *
 */
public class AuthorizationStore {

    /**
     * Attribute key of the preview instance id within each traffic-id handler.
     */
    private final static String INSTANCE_ID_ATTRIBUTE = "InstanceId";
	public final static String TOKEN_ENDPOINT_VALID_GRANT_CONSUMER_ID = "token_endpoint_valid_grant_ids";
	public final static String PREVIEW_ENDPOINT_CONSUMER_ID = "preview_endpoint";
	private final static RalsalorServerLogger logger = new RalsalorServerLogger(AuthorizationStore.class, RalsalorLogger.MessagesBundles.CORE);
	public static final String BEAN_ID = "authorizationStore";
	/**
	 * Relative lifetime of a re-registration entry, in milliseconds.
	 */
	private final static long APP_VERSION_CHALLENGE_EXPIRATION_MILLIS = 60000;
	private final static String AUTHORIZATION_ENDPOINT_APP_VERSION_VERIFIER_CONSUMER_ID = "app_version_consumer_id";
	
	// Used solely by the spring injection mechanism
	private AuthorizationStore() {}

	// Injected by Spring
	private DistributedAttributeStoreFactory attributeStoreFactory;
	public void setAttributeStoreFactory(DistributedAttributeStoreFactory attributeStoreFactory) {
		this.attributeStoreFactory = attributeStoreFactory;
	}
	
	/**
	 * @return The singleton instance.
	 */
	public static AuthorizationStore getInstance() {
		// The bean factory is queried on every call, so it must be initialized before any store
		// access.
		return (AuthorizationStore) RssBrokerUtils.getBeanFactory().getBean(BEAN_ID);
	}

	public void setAppVersionEntry(String deviceId, String appId, String clientId, String sessionId) throws AuthorizationStoreException 
	{
		String key = generateAppVersionUpdateEntryKey(deviceId, appId);
		// The generated key serves both as the handler's client id and as the attribute key. The
		// session id scopes it, and the stored value is the client id.
		setAuthorizationStoreEntry(key, sessionId, AUTHORIZATION_ENDPOINT_APP_VERSION_VERIFIER_CONSUMER_ID, key, clientId, APP_VERSION_CHALLENGE_EXPIRATION_MILLIS);
	}
	
	public String getAppVersionEntry(String deviceId, String appId, String sessionId) throws AuthorizationStoreException 
	{
		String key = generateAppVersionUpdateEntryKey(deviceId, appId);
		return getAuthorizationStoreEntry(key, sessionId, AUTHORIZATION_ENDPOINT_APP_VERSION_VERIFIER_CONSUMER_ID, key);
	}

	/**
	 * Sets a valid grant code in the store, under the provided client identifier.
	 * 
	 * @param clientId The client identifier.
	 * @param sessionId The session identifier.
	 * @param grantId The grant identifier.
	 * @param grantCodeExpiry The grant code expiry time.
	 * @throws AuthorizationStoreException
	 */
	public void setValidGrantCode(String clientId, String sessionId, long grantId, long grantCodeExpiry) throws AuthorizationStoreException {
		// The attribute key is the grant id as a decimal string, and the stored value is the Long
		// itself. getAuthorizationStoreEntry cannot read it, because that method casts the value
		// to String.
		setAuthorizationStoreEntry(clientId, sessionId, TOKEN_ENDPOINT_VALID_GRANT_CONSUMER_ID, Long.toString(grantId), grantId, grantCodeExpiry);
	}
	
	/**
	 * Makes sure that a specified grant code is valid, and removes it from the store.
	 * 
	 * @param clientId The client identifier.
	 * @param sessionId The session identifier.
	 * @param grantId The grant identifier.
	 * @return true if and only if the provided grant code is valid.
	 */
	public boolean useAndInvalidateGrantCode(String clientId, String sessionId, long grantId) throws AuthorizationStoreException {
		boolean isValid;
		try {
			// Must use the same tenant, consumer, client and session as setValidGrantCode; a
			// different session id finds nothing.
			IDistributedAttributeStoreHandler attributesStore = attributeStoreFactory.getAttributeHandler("tenant", TOKEN_ENDPOINT_VALID_GRANT_CONSUMER_ID, clientId, sessionId, 0);
			isValid = attributesStore.get(Long.toString(grantId)) != null;
			// A grant is accepted once: the entry is deleted and committed on the first successful
			// lookup, so later calls return false.
			if (isValid) {
				attributesStore.delete(Long.toString(grantId));
				attributesStore.commit();
			}
		} catch (Exception e) {
			throw new AuthorizationStoreException(e);
		}
		return isValid;
	}
	/**
	 * Associates an application preview ID with a traffic ID of the HTTP session.
	 * 
	 * @param instanceId The IDof the created application preview instance.
	 * @param trafficId The of the HTTP session, that triggered the creation of the application preview.
	 * @param expirationMillisec a time in milliseconds, after which the instance ID will expire. 
	 * 
	 * @throws AuthorizationStoreException
	 */
	public void setPreviewAppInstanceId(String instanceId, String trafficId, long expirationMillisec) throws AuthorizationStoreException {
		// The traffic id serves as both client id and session id.
		setAuthorizationStoreEntry(trafficId, trafficId, PREVIEW_ENDPOINT_CONSUMER_ID, INSTANCE_ID_ATTRIBUTE, instanceId, expirationMillisec);
	}
	
	/**
	 * Retrieves the application preview instance ID associated with a traffic ID of the HTTP session.
	 * 
	 * @param trafficId The of the HTTP session, that triggered the creation of the application preview
	 * @return The ID of the application preview instance, or null if no preview instance exists for this trafficID
	 * @throws AuthorizationStoreException
	 */
	public String getPreviewAppInstanceId(String trafficId) throws AuthorizationStoreException {
		return getAuthorizationStoreEntry(trafficId, trafficId, PREVIEW_ENDPOINT_CONSUMER_ID, INSTANCE_ID_ATTRIBUTE);
	}
	
	/**
	 * Deletes the application preview instance ID associated with this traffic ID from the Authorization Store
	 * 
	 * @param trafficId The traffic ID of the HTTP session, that triggered the creation of the application preview
	 */
	public void deletePreviewAppInstanceId(String trafficId) {
		try {
			IDistributedAttributeStoreHandler attributesStore = attributeStoreFactory.getAttributeHandler(
					"tenant", PREVIEW_ENDPOINT_CONSUMER_ID, trafficId, trafficId, 0);
			AttributeData instanceIdAttribute = attributesStore.get(INSTANCE_ID_ATTRIBUTE);
			if (instanceIdAttribute != null) {
				attributesStore.delete(INSTANCE_ID_ATTRIBUTE);
				attributesStore.commit();
			}
		} catch (Exception e) {
			// Failures are logged only; callers are never notified.
			logger.warn(e, "deletePreviewAppInstanceId", Messages.logger.appPreviewDeleteInstanceIDFailure);
		}
	}	

	/*
	 * Helper method for setting Authorization Store entry
	 */
	private void setAuthorizationStoreEntry(String clientId, String sessionId, String consumerId, String key, Serializable value, long expiration) throws AuthorizationStoreException {
		try {
			IDistributedAttributeStoreHandler attributesStore = attributeStoreFactory.getAttributeHandler(
					"tenant", consumerId, clientId, sessionId, 0);
			// Expiration is converted from a relative to an absolute time. For example, 60000 at
			// time 5,000 gives 65,000.
			attributesStore.set(key, new AttributeData(value, System.currentTimeMillis() + expiration, true));
			// Without commit the change is not applied to the store.
			attributesStore.commit();
		} catch (Exception e) {
			throw new AuthorizationStoreException(e);
		}
	}

	/*
	 * Helper method for getting Authorization Store entry
	 */
	private String getAuthorizationStoreEntry(String clientId, String sessionId, String consumerId, String key) throws AuthorizationStoreException 
	{
		String result = null;
		try {
			IDistributedAttributeStoreHandler attributesStore = attributeStoreFactory.getAttributeHandler("tenant", consumerId, clientId, sessionId, 0);
			AttributeData attr = attributesStore.get(key);
			// Values stored here must be Strings; any other type ends in an
			// AuthorizationStoreException.
			if (attr != null)
				result = (String)(attr.getData());
		} catch (Exception e) {
			throw new AuthorizationStoreException(e);
		}
		return result;
	}

	private String generateAppVersionUpdateEntryKey(String deviceId, String appId) 
	{
		// Example: deviceId "d1" and appId "a1" give "appVersionUpdateEntry:d1:a1".
		String key = "appVersionUpdateEntry" + ":" + deviceId + ":" + appId;
		return key;
	}

	
}
