package com.ralsalor.common.server.jmx.api;

import java.io.IOException;

/**
 * The logs that clients upload.
 */
public interface ClientLogManagement {

    String getFile(String devid) throws IOException;
}
