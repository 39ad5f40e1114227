package com.ralsalor.common.type;

/**
 * What a client of a disabled application version gets: a notice, or a block.
 */
public enum RemoteDisableAction {
    NOTIFY, BLOCK
}
