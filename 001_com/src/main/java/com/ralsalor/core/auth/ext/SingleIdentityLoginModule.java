/*
 * Authenticates against one username and password pair read from the console.username and
 * console.password configuration properties. login re-reads both properties on every call, so
 * configuration changes apply to the next attempt. An absent or empty property stops login with an
 * IllegalStateException instead of returning false. logout and abort both hand over to the
 * inherited cleanup, and createIdentity builds the identity from the inherited username and
 * password fields.
 */
package com.ralsalor.core.auth.ext;

import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.UserNamePasswordLoginModule;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.util.Map;

/**
 * Login module that accepts a single identity, whose credentials are taken from the
 * "console.username" and "console.password" configuration properties.
 */
@DeviceSSO(supported=false)
public class SingleIdentityLoginModule extends UserNamePasswordLoginModule {
   
	private static final long serialVersionUID = -2949156215966442403L;
	
	private static final String USERNAME_PROPERTY = "console.username";
    private static final String PASSWORD_PROPERTY = "console.password";
    private String configuredUsername;
    private String configuredPassword;
    
    /**
     * Compares the supplied credentials with the configured "console.username" and "console.password" properties.
     */
	@Override
    public boolean login(Map<String, Object> authenticationData) {    
		// populateCache runs before the comparison below, which reads the inherited username and
		// password fields.
		populateCache(authenticationData);      
	    RalsalorConfiguration conf = RalsalorConfiguration.getInstance();
	    configuredUsername = conf.getStringProperty(USERNAME_PROPERTY);
	    configuredPassword = conf.getStringProperty(PASSWORD_PROPERTY);
	    if (configuredUsername == null || configuredUsername.length()==0) {
	    	throw new IllegalStateException("SingleIdentityLoginModule missing "+USERNAME_PROPERTY+" paramater");
	    }
	    if (configuredPassword == null || configuredPassword.length()==0) {
	    	throw new IllegalStateException("SingleIdentityLoginModule missing "+PASSWORD_PROPERTY+" paramater");
	    }
	    // Both checks use exact, case-sensitive String.equals, so "Admin" does not match a
	    // configured "admin".
	    if (this.username.equals(this.configuredUsername) && this.password.equals(this.configuredPassword) ) {
	    	return true;
	    }
        return false;   
    }
	
	@Override
    public void logout() {       
        cleanup();       
    }

	@Override
    public void abort() {
       cleanup();
    }
    
    @Override
    public UserIdentity createIdentity(String loginModule) {    
    	
        return createUserIdentity(
        		loginModule,
                username,
                password, username, null, null
        );
       }
    
}
