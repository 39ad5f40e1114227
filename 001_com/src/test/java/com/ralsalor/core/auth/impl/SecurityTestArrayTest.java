package com.ralsalor.core.auth.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The rules LoginConfigurationServiceBean and DynamicResourceGenerator rest on: a bad token expiration is refused, a frozen test can't change. */
public class SecurityTestArrayTest {

	@Test
	public void refusesBadExpirationAndChangesOnceFrozen() {
		try {
			new SecurityTestArray(null, "t", "an hour");
			fail("a non-numeric expiration is accepted");
		} catch (NumberFormatException expected) {
		}
		SecurityTestArray test = new SecurityTestArray(null, "t", null);
		test.add(new SecurityEntry("wl_antiXSRFRealm", 1));
		SecurityTestArray copy = new SecurityTestArray(test, "copy", " 60 ");
		copy.add(new SecurityEntry("wl_anonymousUserRealm", 2));
		assertEquals(SecurityTestArray.DEFAULT_TOKEN_TIMEOUT_SEC, test.getTokenTimeoutSec());
		assertEquals(60, copy.getTokenTimeoutSec());
		assertEquals("wl_antiXSRFRealm wl_anonymousUserRealm", copy.toScope());
		copy.setUnmodifiable();
		try {
			copy.iterator().next();
			copy.remove(0);
			fail("a frozen security test changed");
		} catch (UnsupportedOperationException expected) {
		}
		assertEquals(2, copy.size());
	}
}
