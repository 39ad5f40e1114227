package com.ralsalor.server.auth.api;

import java.io.Serializable;
import java.util.Map;

/**
 * A login module: validates the data that its realm's authenticator collected.
 */
public interface RalsaLorLoginModuleBase extends Serializable, Cloneable {

	/**
	 * Removes the options it consumes from the map.
	 */
	void init(Map<String, String> options) throws MissingConfigurationOptionException;

	boolean login(Map<String, Object> authenticationData);

	void logout();

	void abort();

	RalsaLorLoginModuleBase clone() throws CloneNotSupportedException;
}
