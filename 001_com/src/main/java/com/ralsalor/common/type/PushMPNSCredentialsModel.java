/*
 * Mutable credential holder whose four values are set one by one through setters, with no check
 * tying them together.
 */
package com.ralsalor.common.type;

/**
 * The Microsoft push credentials of an application; the key alias and service name matter for
 * an authenticated service only.
 */
public class PushMPNSCredentialsModel {

    /**
     * Defaults to false, the unauthenticated case, while the three strings default to null;
     * setting keyAlias or serviceName does not change this flag.
     */
    private boolean authenticated;
    private String serviceName;
    private String keyAlias;
    private String keyAliasPassword;

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    public String getKeyAliasPassword() {
        return keyAliasPassword;
    }

    public void setKeyAliasPassword(String keyAliasPassword) {
        this.keyAliasPassword = keyAliasPassword;
    }
}
