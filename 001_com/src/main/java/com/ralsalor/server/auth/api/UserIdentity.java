/*
 * Holds a user's name, display name, roles, attributes and credentials, built either from plain
 * Java values or from a JavaScript object read through JSUtils. asScriptable exposes the JS form:
 * it returns the object given to the JS constructor or builds one from the fields. Because that
 * Scriptable is transient, its JSON copy is kept in a serializable field and turned back into a
 * Scriptable on first use after deserialization. Equality covers name, display name, login module,
 * roles and attributes, but not credentials or isProven.
 */
package com.ralsalor.server.auth.api;

import com.ralsalor.common.js.util.JSObjectConverter;
import com.ralsalor.common.js.util.JSUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Domain object representing the user.
 */
public class UserIdentity implements Serializable {
	
	private static final long serialVersionUID = 36575530933934908L;
	
	/**
	 * Property names used on the JS object. The name is read from userId or deviceId, and
	 * asScriptable writes it under both.
	 */
	private static final String DEVICE_NAME_FIELD = "deviceId";
	private static final String NAME_FIELD = "userId";
	private static final String CREDENTIALS_FIELD = "credentials";
	private static final String DISPLAY_NAME_FIELD = "displayName";
	private static final String ATTRIBUTES_FIELD = "attributes";
	private static final String IS_USER_AUTHENTICATED = "isUserAuthenticated";

	/**
	 * Name of the login module which produced this identity.
	 */
	public String loginModule;

	/**
	 * The name of the identity.
	 */
	public String name;

	/**
	 * The display name of the identity.
	 */
	public String displayName;

	/**
	 * A set of names, each of which specifying a role assigned to the user identified by this instance.
	 */
	public Set<String> roles;

	/**
	 * A mapping between the attribute key to its value.
	 */
	private Map<String, Serializable> attributes;

	/**
	 * Instance of the credentials used to authenticate the user.
	 */
	public final Object credentials;

	/**
	 * Indicates whether the identity was proven.
	 */
	public transient boolean isProven;

	/*
	 * A JS instance of UserIdentity. Its JSON form is kept in serializableScriptableFacade so it can be
	 * restored after serialization.
	 */
	private transient Scriptable scriptableFacade;
	
	/**
	 * JSON form of scriptableFacade, set only by the JS constructor. It survives serialization
	 * while the transient facade does not, and asScriptable rebuilds the facade from it.
	 */
	private Serializable serializableScriptableFacade = null;
	
	public UserIdentity(String loginModuleName, String name, String displayName, Set<String> roles, Map<String, Object> attributes, Object credentials) {
		this.loginModule = loginModuleName;
		this.name = name;
		this.displayName = displayName;
		// A null roles argument becomes an empty set. A non-null set is wrapped rather than
		// copied, so later changes to the caller's set show through this read-only view.
		this.roles = Collections.unmodifiableSet(roles == null ? new HashSet<String>() : roles);
		if (attributes == null) {
			this.attributes = Collections.unmodifiableMap(new HashMap<String, Serializable>());
		} else {
			Map<String, Serializable> temp = new HashMap<String, Serializable>();
			for(Map.Entry<String, Object> ent: attributes.entrySet()){
				// Each value is cast to Serializable so the identity can be serialized; a value of
				// any other type makes this cast throw ClassCastException.
				temp.put(ent.getKey(), (Serializable) ent.getValue());
			}
			this.attributes = Collections.unmodifiableMap(temp);
		}
		this.credentials = credentials;
	}

	public UserIdentity(String loginModuleName, Scriptable jsObject) {
		this.loginModule = loginModuleName;
		roles = null;
		// The name comes from userId, falling back to deviceId. With neither present the
		// constructor throws, so an identity built from JS always has a non-null name.
		name = (String) JSUtils.getValue(jsObject, NAME_FIELD, false);
		if (name == null) {
			name = (String) JSUtils.getValue(jsObject, DEVICE_NAME_FIELD, false);
			if (name == null) {
				throw new IllegalArgumentException("Mandatory field " + NAME_FIELD + " not found.");
			}
		}
		credentials = JSUtils.getValue(jsObject, CREDENTIALS_FIELD, false);
		displayName = (String) JSUtils.getValue(jsObject, DISPLAY_NAME_FIELD, false);
		Map<String,Serializable> temp = new HashMap<String,Serializable>();
		Scriptable jsAttributes = (Scriptable) JSUtils.getValue(jsObject, ATTRIBUTES_FIELD, false);
		if (jsAttributes != null) {
			// Only string keys are copied, so numeric indexes on the JS attributes object are
			// skipped.
			for (Object id : jsAttributes.getIds()) {
				if (id instanceof String) {
					String name = (String) id;
					temp.put(name, (Serializable) JSUtils.getValue(jsAttributes, name, false));
				}
			}
		}
		this.attributes = Collections.unmodifiableMap(temp);
		scriptableFacade = jsObject;
		// This JSON copy lets asScriptable restore the original JS object after the identity is
		// serialized and read back.
		serializableScriptableFacade = (Serializable) JSObjectConverter.scriptableToJSON(scriptableFacade);
	}

	/**
	 * Leaves roles, attributes and the names null; hashCode and equals accept these nulls.
	 */
	public UserIdentity() {
		this.credentials = null;
	}

	/**
	 * 
	 * @return list of all names including role names
	 */
	public Set<String> getAllNames() {
		// Copies roles so the result can be extended; for example, roles {admin} and name bob give
		// {admin, bob}. Null roles count as none, and a null name is added as a null element.
		Set<String> res = roles == null ? new HashSet<String>() : new HashSet<String>(roles);
		res.add(name);
		return res;
	}

	/**
	 * 
	 * @return list all role names
	 */
	public Set<String> getRoles() {
		return roles;
	}

	public Object getCredentials() {
		return credentials;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Returns HTTP headers to attach to resource requests for this identity; none are provided here.
	 * 
	 * @return headers to attach to resource request
	 */
	public Map<String, String> getAuthenticationHeaders(Map<String, String> options) {
        // Returns null rather than an empty map, so callers must check before iterating.
        return null;
    }

	@Override
	public String toString() {
		return "(name:"+ name +", loginModule:" + loginModule + ")";
	}

	public Map<String, Object> getAttributes() {
		// Returns a mutable copy, so changes by the caller leave this identity unchanged.
		return new HashMap<String, Object>(attributes);
	}

	public Scriptable asScriptable() {
		// If nothing is cached, a new object is built from the fields. If only the JSON copy
		// exists, as after deserialization, it is parsed back. An existing facade is returned as
		// is. A facade built here gets no JSON copy, so after serialization it is built from the
		// fields again.
		if (scriptableFacade == null && serializableScriptableFacade == null) {
			scriptableFacade = new ScriptableObject(){
				@Override
				public String getClassName() {
					return "user identity";
				}
			};
			scriptableFacade.put(NAME_FIELD, scriptableFacade, name);
			scriptableFacade.put(DEVICE_NAME_FIELD, scriptableFacade, name);
			// Stored as the number 1 when a name is set and 0 otherwise, not as a boolean.
			scriptableFacade.put(IS_USER_AUTHENTICATED, scriptableFacade, name != null ? 1 : 0);
			scriptableFacade.put(DISPLAY_NAME_FIELD, scriptableFacade, displayName);
			Scriptable attr = new ScriptableObject(){
				@Override
				public String getClassName() {
					return "identity attributes";
				}
			};
			scriptableFacade.put(ATTRIBUTES_FIELD, scriptableFacade, attr);
			for(Map.Entry<String,Serializable> entry: attributes.entrySet()){
				attr.put(entry.getKey(), attr, entry.getValue());
			}
		} else if (scriptableFacade == null) {
			scriptableFacade = JSObjectConverter.jsonToScriptable(serializableScriptableFacade);
		}
		return scriptableFacade;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Combines the same five fields that equals compares, so equal identities get equal hash
		// codes.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((attributes == null) ? 0 : attributes.hashCode());
		result = prime * result
				+ ((displayName == null) ? 0 : displayName.hashCode());
		result = prime * result
				+ ((loginModule == null) ? 0 : loginModule.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((roles == null) ? 0 : roles.hashCode());
		return result;
	}

	/* (non-Javadoc)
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
		UserIdentity other = (UserIdentity) obj;
		// A null field never equals a non-null one, so null roles do not match an empty role set.
		if (attributes == null) {
			if (other.attributes != null)
				return false;
		} else if (!attributes.equals(other.attributes))
			return false;
		if (displayName == null) {
			if (other.displayName != null)
				return false;
		} else if (!displayName.equals(other.displayName))
			return false;
		if (loginModule == null) {
			if (other.loginModule != null)
				return false;
		} else if (!loginModule.equals(other.loginModule))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (roles == null) {
			if (other.roles != null)
				return false;
		} else if (!roles.equals(other.roles))
			return false;
		return true;
	}

}
