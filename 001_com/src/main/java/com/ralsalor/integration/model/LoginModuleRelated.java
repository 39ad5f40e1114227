package com.ralsalor.integration.model;

/**
 * An interface which indicates that this object is related to the specified login module
 */
public interface LoginModuleRelated {
	/**
	 * Records the login module so that logging out of it destroys this state.
	 */
	public void addRelatedLoginModule(String loginModuleName);

	public boolean isRelatedLoginModule(String loginModuleName);
}
