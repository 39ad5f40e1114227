package com.ralsalor.common.type;

/**
 * Where an application shows its login: inside the application or in a page of its own.
 */
public enum LoginDisplayType {
    EMBEDDED, POPUP
}
