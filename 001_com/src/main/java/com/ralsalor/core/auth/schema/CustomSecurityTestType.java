package com.ralsalor.core.auth.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * A security test that lists each of its realms.
 */
public class CustomSecurityTestType extends SecurityTestType {

	protected List<TestType> test = new ArrayList<TestType>();

	public List<TestType> getTest() {
		return test;
	}
}
