/*
 * Maps a nullable Boolean onto three modes: true gives ENABLED, false gives IGNORED, and null
 * gives DISABLED.
 */
package com.ralsalor.gadgets.bean;

@Deprecated
public enum AuthenticityMode {
	ENABLED(Boolean.TRUE), IGNORED(Boolean.FALSE), DISABLED(null);

	private Boolean booleanValue;

	AuthenticityMode(Boolean booleanValue) {
		this.booleanValue = booleanValue;
	}

	public Boolean getBooleanValue() {
		return booleanValue;	
	}

	public static AuthenticityMode buildFromBoolean(Boolean from) {
		for (AuthenticityMode authenticityMode : AuthenticityMode.values()) {
			// DISABLED holds null, so the null check skips it; a null input matches nothing and
			// reaches the DISABLED fallback.
			if (authenticityMode.getBooleanValue() != null && authenticityMode.getBooleanValue().equals(from)) {
				return authenticityMode;
			}
		}
		return DISABLED;
	}
}
