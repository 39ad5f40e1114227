/*
 * JAXB wrapper for the realm elements, in file order, starting empty.
 */
package com.ralsalor.core.auth.schema;

import java.util.ArrayList;
import java.util.List;

public class RealmList {

	protected List<RealmType> realm = new ArrayList<RealmType>();

	public List<RealmType> getRealm() {
		return realm;
	}
}
