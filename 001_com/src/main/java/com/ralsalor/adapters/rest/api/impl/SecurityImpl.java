/*
 * Exposes the OAuth security context of the current call by delegating to the OAuthValidatorFilter
 * that Spring injects through the setter.
 */
package com.ralsalor.adapters.rest.api.impl;

import com.ralsalor.adapters.rest.api.SecurityAPI;
import com.ralsalor.core.auth.impl.OAuthValidatorFilter;
import com.ralsalor.core.oauth.api.OAuthSecurityContext;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Security API Implementation.
 * 
 */
public class SecurityImpl implements SecurityAPI {

    /**
     * Null until setAuthenticationService runs, so getSecurityContext requires injection to have
     * happened first.
     */
    private OAuthValidatorFilter filter;

    /*
     * (non-Javadoc)
     * 
     * @see com.ralsalor.adapters.rest.api.SecurityAPI#getSecurityContext()
     */
    @Override
    public OAuthSecurityContext getSecurityContext() {
        return filter.getSecurityContext();
    }

    @Autowired
    public void setAuthenticationService(OAuthValidatorFilter filter) {
        this.filter = filter;
    }
}
