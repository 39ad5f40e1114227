/*
 * JAXB wrapper for the login module elements, in file order, starting empty.
 */
package com.ralsalor.core.auth.schema;

import java.util.ArrayList;
import java.util.List;

public class LoginModuleList {

	protected List<LoginModuleType> loginModule = new ArrayList<LoginModuleType>();

	public List<LoginModuleType> getLoginModule() {
		return loginModule;
	}
}
