package com.ralsalor.core.attrstore;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

/**
 * Holds the attributes of a client: attributes valid for only one session, which are reset on the next
 * session, and attributes which are available across all sessions.
 */
public class AttributeStore implements Serializable {
    
    private static final long serialVersionUID = 4358632856188500394L;

    public static final long NEVER_EXPIRE = -1L;

    private String                     sessionID;
    private Map<String,AttributeData>  sessionData;
    private Map<String,AttributeData>  crossSessionData;
    

    public AttributeStore(String sessionID, Map<String, AttributeData> sessionData, Map<String, AttributeData>crossSessionData)
    {
        this.sessionID = sessionID;
        this.sessionData = sessionData;
        this.crossSessionData = crossSessionData;
    }
    

    /**
     * Get the sessionID used for storing session specific data
     */
    final String getSessionID() {
        return sessionID;
    }

    /**
     * Get the session specific data map
     */
    final Map<String,AttributeData> getSessionData() {
        return sessionData;
    }
    
    /**
     * Get the cross-session data map
     */
    final Map<String,AttributeData> getCrossSessionData() {
        return crossSessionData;
    }
    
    
    /**
     * Reset the session data to indicate a new session
     * 
     * @param newSessionID
     *            the new session ID
     * @return the previous session ID
     */
    final String resetSessionData(String newSessionID) {
        sessionData = Collections.emptyMap();
        String retval = sessionID;
        sessionID = newSessionID;
        
        return retval;
    }
    
    
    /*
     * Get the latest expiration time of any record in this store. If no record has been stored, the returned
     * expiration is zero
     */
    public long getExpirationTime() {
        long expiration = 0;
        if (sessionData != null) {            
            for (AttributeData attr : sessionData.values()) {
                expiration = Math.max(expiration, attr.getExpiryTime());
            }
        }
        if (crossSessionData != null) {
            for (AttributeData attr : crossSessionData.values()) {
                expiration = Math.max(expiration, attr.getExpiryTime());
            }
        }
        
        return expiration;
    }

    /**
     * Generate a textual form of the Attribute Store contents suitable for server side debugging
     * 
     * @return String representation of the Attribute Store
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AttributeStore:");
        sb.append(" session ID = ").append(this.sessionID);
        sb.append(" sessionData");
        if (sessionData != null) {
            sb.append(" contains ").append(this.sessionData.size()).append(" elements");
        } else {
            sb.append(" is null ");
        }
        sb.append(" crossSessionData");
        if (crossSessionData != null) {
            sb.append(" contains ").append(this.crossSessionData.size()).append(" elements");
        } else {
            sb.append(" is null ");
        }
        return sb.toString();
    }
    

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other == null)
            return false;
        if (getClass() != other.getClass())
            return false;

        AttributeStore store = (AttributeStore) other;
        if (sessionID == null) {
            if (store.sessionID != null)
                return false;
        } else if (!sessionID.equals(store.sessionID))
            return false;

        if (sessionData == null) {
            if (store.sessionData != null)
                return false;
        } else if (!sessionData.equals(store.sessionData))
            return false;

        if (crossSessionData == null) {
            if (store.crossSessionData != null)
                return false;
        } else if (!crossSessionData.equals(store.crossSessionData))
            return false;

        return true;
    }
    
}
