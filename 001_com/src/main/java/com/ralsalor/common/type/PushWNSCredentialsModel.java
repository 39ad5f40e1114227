/*
 * Mutable pair of Windows credential strings, null until set; the setters accept any value, null
 * included, without checks.
 */
package com.ralsalor.common.type;

/**
 * The Windows push credentials of an application.
 */
public class PushWNSCredentialsModel {

    private String packageSID;
    private String clientSecret;

    public String getPackageSID() {
        return packageSID;
    }

    public void setPackageSID(String packageSID) {
        this.packageSID = packageSID;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }
}
