/*
 * Contract exposing an OAuthSecurityContext through a single getter.
 */
package com.ralsalor.adapters.rest.api;

import com.ralsalor.core.oauth.api.OAuthSecurityContext;

public interface SecurityAPI {

	OAuthSecurityContext getSecurityContext();

}
