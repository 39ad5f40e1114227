/*
 * Extracts a username and password from an authentication data map. They come either from its
 * user.name and user.password entries or, when user.name is empty, from a jsIdentity Scriptable
 * whose userId or deviceId and string credentials supply them. populateCache does the extraction
 * and must run before the fields are read; the deprecated getters and getJsIdentity call it
 * themselves. The JS identity is also kept as JSON, so deSerializeJsIdentity can rebuild it after
 * serialization drops the transient Scriptable. getCache uses the two source flags to rebuild a
 * map with the same entries.
 */
package com.ralsalor.server.auth.api;

import com.ralsalor.common.js.util.JSObjectConverter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Scriptable;

public abstract class UserNamePasswordLoginModule implements RalsaLorAuthLoginModule {
	
	private static final long serialVersionUID = -9178326246175098053L;
	protected String username;
	protected String password;
	/**
	 * Transient, so it is lost on serialization; serializableJsIdentity holds its JSON form for
	 * restoring.
	 */
	private transient Scriptable jsIdentity;
	private Serializable serializableJsIdentity;
	private String authenticationDataUser = null;
	private String authenticationDataPassword = null;
	/**
	 * Record which kinds of map entries the last populateCache read, so getCache returns only
	 * those.
	 */
	private boolean usernamePasswordFromMap = false;
	private boolean jsIdentityFromMap = false;
	
	public UserNamePasswordLoginModule() {
		super();
	}

	@Override
	public void init(Map<String, String> options) throws MissingConfigurationOptionException {
	}

	@Deprecated
	protected String getUserName(Map<String, Object> authenticationData) {
		populateCache(authenticationData);
		return username;
	}
	
	@Deprecated
	protected String getPassword(Map<String, Object> authenticationData) {
		populateCache(authenticationData);
		return password;
	}
	
	/**
     * get JSIdentity Object from the cache
     * 
     * @param authenticationData
     */
    protected Scriptable getJsIdentity (Map<String, Object> authenticationData) {
        populateCache (authenticationData);
        deSerializeJsIdentity ();
        // Null when populateCache took the user.name branch, because that branch clears both the
        // Scriptable and its JSON copy.
        return jsIdentity;
    }
    
    /**
	 * populate the member cache data from the authentication data
	 * 
	 * @param authenticationData
	 */
    protected synchronized void populateCache (Map<String, Object> authenticationData) {
        // Synchronized so concurrent calls on one module do not interleave their writes to the
        // shared fields.
        authenticationDataUser = (String)authenticationData.get ("user.name");
		// Note: at this point we don't object if only one of the fields is set, or the other.
		if (!StringUtils.isEmpty (authenticationDataUser)) {
	        username = authenticationDataUser;
			// If user.password is absent, password becomes null. Any earlier JS identity is
			// dropped, so getCache returns only the two map entries.
			password = authenticationDataPassword = (String)authenticationData.get ("user.password");
			usernamePasswordFromMap = true;
			jsIdentityFromMap = false;
			jsIdentity = null;
			serializableJsIdentity = null;
		} else {
		    usernamePasswordFromMap = false;
			jsIdentity = (Scriptable)authenticationData.get ("jsIdentity");
			if (jsIdentity == null) {
			    jsIdentityFromMap = false;
				// With neither a non-empty user.name nor a jsIdentity entry there is nothing to
				// authenticate, so the call fails here.
				throw new RuntimeException ("Please check the credentials");
			}
			jsIdentityFromMap = true;
			serializableJsIdentity = (Serializable) JSObjectConverter.scriptableToJSON(jsIdentity);

			// Take the username and password from the JS identity.
		    UserIdentity identity = new UserIdentity(
                    "temp-username-password-login-module",
		            jsIdentity);

		    // The temporary UserIdentity resolves the name from userId or deviceId. It throws
		    // IllegalArgumentException if the JS object has neither.
		    username = identity.name;
		    // Once a name is found, the map's own user.name and user.password values are stored
		    // and the flag is set, so getCache returns them alongside jsIdentity.
		    if (!StringUtils.isEmpty (username)) {
		        authenticationDataUser = (String)authenticationData.get ("user.name");
		        authenticationDataPassword = (String)authenticationData.get ("user.password");
		        usernamePasswordFromMap = true;
		    }

			// Password changes only when credentials is a String; otherwise it keeps the value it
			// held before this call.
			if (identity.credentials != null && identity.credentials instanceof String) {
				password = (String) identity.credentials;
			}
		}
	}

    protected UserIdentity createUserIdentity(String realm, String userName, String password, String displayName, Set<String> roles,
            Map<String, Object> attributes) {
        return new UserIdentity(realm, userName, displayName, roles, attributes, password);
    }

    protected boolean validatePassword(String enteredPassword, String expectedPassword){
		// A null expected password never matches. For example, expected "abc" with entered null
		// gives false.
		return expectedPassword != null && expectedPassword.equals(enteredPassword);
	}
    
	/*
	 * (non-Javadoc)
	 * @see com.ralsalor.server.auth.api.RalsaLorAuthLoginModule#clone()
	 */
	@Override
	public RalsaLorAuthLoginModule clone() throws CloneNotSupportedException {
		// Object.clone copies fields shallowly, so the clone shares the same Scriptable and cached
		// strings.
		return (RalsaLorAuthLoginModule)super.clone();
	}
	
    protected Map<String, Object> getCache() {
        Map<String, Object> result = new HashMap<String, Object>();
        if (usernamePasswordFromMap) {
            result.put ("user.name", authenticationDataUser);
            result.put ("user.password", authenticationDataPassword);
        }
        if (jsIdentityFromMap) {
            // The Scriptable may be null after deserialization, so it is rebuilt from JSON before
            // being put in the map.
            deSerializeJsIdentity ();
            result.put ("jsIdentity", jsIdentity);
        }
        return result;
    }
	
	protected void cleanup() {
		// Clears the credentials and both flags, so a following getCache returns an empty map. The
		// JS identity fields are left as they are.
		username = null;
		password = null;
        authenticationDataUser = null;
        authenticationDataPassword = null;
		usernamePasswordFromMap = false;
        jsIdentityFromMap = false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The map credentials count only when both user and password are set. Their hashes are
		// summed, so swapping the two values gives the same contribution.
		result = prime
				* result
				+ ((authenticationDataUser != null && authenticationDataPassword != null) ? (authenticationDataUser.hashCode() + authenticationDataPassword.hashCode()) : 0);
		result = prime * result + ((password == null) ? 0 : password.hashCode());
		result = prime * result + ((username == null) ? 0 : username.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UserNamePasswordLoginModule other = (UserNamePasswordLoginModule) obj;
		if (password == null) {
			if (other.password != null)
				return false;
		} else if (!password.equals(other.password))
			return false;
		if (username == null) {
			if (other.username != null)
				return false;
		} else if (!username.equals(other.username))
			return false;

		if (authenticationDataUser == null) {
			if (other.authenticationDataUser != null)
				return false;
		} else if (!authenticationDataUser.equals(other.authenticationDataUser))
			return false;

		if (authenticationDataPassword == null) {
			if (other.authenticationDataPassword != null)
				return false;
		} else if (!authenticationDataPassword.equals(other.authenticationDataPassword))
			return false;

		// Two modules with equal credentials still differ if they took them from different
		// sources. The JS identity itself is not compared.
		if (usernamePasswordFromMap != other.usernamePasswordFromMap)
			return false;

		if (jsIdentityFromMap != other.jsIdentityFromMap)
			return false;

		return true;
	}
	
	private void deSerializeJsIdentity () {
        /*
         * If we have a serializable jsIdentity but no jsIdentity, then de-serialize it
         */
        if (jsIdentity == null && serializableJsIdentity != null) {
            jsIdentity = JSObjectConverter.jsonToScriptable(serializableJsIdentity);
        }
    }
}
