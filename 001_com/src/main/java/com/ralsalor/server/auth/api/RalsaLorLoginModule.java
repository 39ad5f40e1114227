package com.ralsalor.server.auth.api;

/**
 * The older form of a login module; createIdenity is the name that LoginContext calls on it.
 */
public interface RalsaLorLoginModule extends RalsaLorLoginModuleBase {

	UserIdentity createIdentity(String loginModule);

	UserIdentity createIdenity(String loginModule);
}
