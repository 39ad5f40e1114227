package com.ralsalor.server.auth.api;

/**
 * A login module that creates the identity of a successful login.
 */
public interface RalsaLorAuthLoginModule extends RalsaLorLoginModuleBase {

	UserIdentity createIdentity(String loginModule);

	RalsaLorAuthLoginModule clone() throws CloneNotSupportedException;
}
