package com.ralsalor.common.type;

/**
 * Whom an application is for: consumers (B2C), employees (B2E), or not said.
 */
public enum TargetCategory {
    UNDEFINED, B2C, B2E
}
