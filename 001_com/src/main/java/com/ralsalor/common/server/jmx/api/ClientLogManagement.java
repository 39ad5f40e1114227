package com.ralsalor.common.server.jmx.api;

import java.io.IOException;

/**
 * The client log configuration that a device gets.
 */
public interface ClientLogManagement {

    String getFile(String devid) throws IOException;
}
