package com.ibm.pushworks.server.common;

/**
 * How a push resource was created; resources created through the push service API are marked API.
 */
public enum Mode {
	API
}
