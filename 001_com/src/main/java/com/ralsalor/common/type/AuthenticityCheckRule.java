package com.ralsalor.common.type;

/**
 * How strictly the authenticity of an application's clients is checked.
 */
public enum AuthenticityCheckRule {
    NONE, BASIC, EXTENDED
}
