/*
 * Holds the settings for one LDAP directory and opens a new JNDI LDAP context from them each time
 * a connection is requested. Setters fill the fields, openConnection builds the environment and
 * creates an InitialLdapContext, and closeConnection closes that context. equals and hashCode
 * compare managers by their connection settings, and getConnectivityDetails reports them as label
 * and value pairs.
 */
package com.ralsalor.adapters.ldap;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.integration.model.ConnectionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * Abstraction of an LDAP connection
 * 
 */
public class LDAPConnectionManager extends ConnectionManager {
	
	private final static  RalsalorServerLogger logger = new  RalsalorServerLogger(LDAPConnectionManager.class, RalsalorLogger.MessagesBundles.CORE); 
	
	public static final String AUTH_NONE = "none";
	public static final String AUTH_SIMPLE = "simple";
	public static final String AUTH_STRONG = "strong";

	private String host;
	private int port;
	private String protocol;
	/**
	 * Defaults to none; none, simple and strong are the JNDI authentication mechanism names.
	 */
	private String authenticationType = AUTH_NONE;
	private String userDN;
	private String password;
	/**
	 * JNDI context factory of the JDK's LDAP provider, used unless setFactoryName supplies
	 * another.
	 */
	private String factoryName = "com.sun.jndi.ldap.LdapCtxFactory";
	
	public void setHost(String host) {
		this.host = host;
	}
	
	public void setPort(int port) {
		this.port = port;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setAuthenticationType(String authenticationType) {
		// Any other value, including null, is rejected before the field changes, so the previous
		// type stays in force.
		if (!(AUTH_NONE.equals(authenticationType) || AUTH_SIMPLE.equals(authenticationType) || AUTH_STRONG.equals(authenticationType)))
			throw new IllegalArgumentException("illegal authentication type: " + authenticationType);
		this.authenticationType = authenticationType;
	}

	public void setUserDN(String userDN) {
		this.userDN = userDN;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setFactoryName(String factoryName) {
		if(factoryName != null) { // keep the default when null
			this.factoryName = factoryName;
		}
	}
	
	@Override
	protected Object openConnection(boolean connectAsActiveUser) {
		try {
			// A new context is created on each call; naming failures are logged and rethrown as a
			// RuntimeException wrapping the NamingException.
			return getRootContext();
		} catch (NamingException e) {
			logger.error(e,"openConnection",Messages.logger.openLDAPFailed);
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void closeConnection(Object connection, boolean connectAsActiveUser) {
		// The connection must be the LdapContext returned by openConnection, or a
		// ClassCastException is thrown.
		try {
			((LdapContext)connection).close();
		} catch (NamingException e) {
			logger.error(e,"closeConnection",Messages.logger.closeLDAPFailed);
			throw new RuntimeException(e);
		}
	}
	
	private LdapContext getRootContext() throws NamingException {
		Properties env = new Properties();
		env.setProperty(Context.INITIAL_CONTEXT_FACTORY, factoryName);
		// Protocol, principal and credentials are set only when configured, so JNDI defaults apply
		// otherwise.
		if (protocol != null)
			env.setProperty(Context.SECURITY_PROTOCOL, protocol);
		// The URL always uses the ldap scheme with host and port; a port that was never set is 0.
		String providerURL = "ldap://" + host + ":" + port;
		env.setProperty(Context.PROVIDER_URL, providerURL);
		env.setProperty(Context.SECURITY_AUTHENTICATION, authenticationType);
		if (userDN != null)
			env.setProperty(Context.SECURITY_PRINCIPAL, userDN);
		if (password != null)
			env.put(Context.SECURITY_CREDENTIALS, password);
		
		return new InitialLdapContext(env, null);
	}

	
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj != null && obj instanceof LDAPConnectionManager) {
			LDAPConnectionManager that = (LDAPConnectionManager)obj;
			// Host, port, protocol, authentication type, user DN and password are compared in
			// order; port is boxed, so Arrays.equals compares it by value.
			Object[] thisState = {host, port, protocol, authenticationType, userDN, password};
			Object[] thatState = {that.host, that.port, that.protocol, that.authenticationType, that.userDN, that.password};
			return Arrays.equals(thisState, thatState);
		}
		return false;
	}

	public int hashCode() {
		// Hashes the same six values as equals, so equal managers get equal hash codes.
		return Arrays.hashCode(new Object[] {host, port, protocol, authenticationType, userDN, password});
	}

	@Override
	public List<ConnectivityEntry> getConnectivityDetails() {
		List<ConnectivityEntry> connectivity = new ArrayList<ConnectivityEntry>();
		
		connectivity.add(new ConnectivityEntry("Type:","LDAP"));
		connectivity.add(new ConnectivityEntry("Host:", protocol + "//" + host));
		// The port is shown as its decimal text.
		connectivity.add(new ConnectivityEntry("Port:", ((Integer)port).toString()));
		connectivity.add(new ConnectivityEntry("Authentication Type:", authenticationType));
		connectivity.add(new ConnectivityEntry("User DN:", userDN));
		
		return connectivity;
	}

}
