package com.ralsalor.common.type;

/**
 * How near a beacon a device must be for a trigger to fire.
 */
public enum ProximityState {
    Immediate, Near, Far
}
