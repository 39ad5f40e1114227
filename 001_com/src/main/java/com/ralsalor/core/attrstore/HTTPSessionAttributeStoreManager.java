/*
 * Keeps each client's AttributeStore as an attribute of the HTTP session bound to the current
 * AuthenticationContext, under the client key built from the tenant, consumer and client ids. get
 * and set both fetch that session first, which also resets its inactivity timeout to the
 * configured value, so each access extends the session. Storing null removes a client's
 * attributes. Destroying a tenant is left to the container's session lifecycle.
 */
package com.ralsalor.core.attrstore;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.core.auth.impl.AuthenticationContext;
import com.ralsalor.server.util.ConfigurationUtils;

import java.io.IOException;

import javax.servlet.http.HttpSession;

public class HTTPSessionAttributeStoreManager implements IDistributedAttributeStoreManager {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(HTTPSessionAttributeStoreManager.class, RalsalorLogger.MessagesBundles.CORE);

	/**
	 * Throws IllegalStateException when the context holds no session, instead of returning null.
	 */
	private HttpSession getSession() {
		String methodName="getSession";
		HttpSession session = AuthenticationContext.getCurrentSession();
		if(session == null) {
			logger.error(methodName,  Messages.logger.authenticationContextSessionIsNull);
			throw new IllegalStateException("AuthenticationContext's  session is null");
		}
        // The timeout is read in seconds and reapplied on every call.
        int sessionTimeout = ConfigurationUtils.getConfiguredTimeoutInSecs();
        logger.debug(methodName, "Setting session timeout to "+sessionTimeout);
        session.setMaxInactiveInterval(sessionTimeout);
        return session;
	}
	
	@Override
	public void set(String tenantId, String consumerId, String clientId,
			AttributeStore newAttributes, Object nativeOldData) throws IOException {
		String methodName="set";
		logger.debug(methodName, "tenantId = " + tenantId + " consumerId = " + consumerId + " clientId = " + clientId + " data = " + newAttributes);

		String key = AttributeStoreUtils.getClientKey(tenantId, consumerId, clientId);

		HttpSession session = getSession();

		// A null store removes the key, which the interface defines as deleting the client's
		// attributes.
		if (newAttributes == null) {
			session.removeAttribute(key);
			logger.debug(methodName, "Data on the key = " + key  + " was removed");
		}
		else {
			session.setAttribute(key,  newAttributes);
			logger.debug(methodName, "The "+key+ " was set to " + newAttributes);
		}
	}

	@Override
	public AttributeStoreGetResult get(String tenantId, String consumerId,
			String clientId) throws IOException {
		String methodName="get";

		logger.debug(methodName,  "tenantId = " + tenantId + " consumerId = " + consumerId + " clientId = " + clientId);

		HttpSession session = getSession();

		String key = AttributeStoreUtils.getClientKey(tenantId, consumerId, clientId);
		// A missing key yields null, and the result passes that null on to mean the client has no
		// attributes.
		AttributeStore storedAttributes = (AttributeStore) session.getAttribute(key);
		
		logger.debug(methodName, "key = " + key + " value = " + storedAttributes);
		
		// This store keeps no native old data, so the second argument is null.
		return new AttributeStoreGetResult(storedAttributes, null);
	}


	@Override
	public void destroyTenant(String tenantId) throws IOException {
		String methodName="destroyTenant";

		logger.debug(methodName, "tenantId = " + tenantId);
		
		//No need to implement this method for the HTTP Session Attribute Store. Destroying the session is the responsibility of the container
	}
}
