package com.ralsalor.common.server.jmx.api;

import com.ralsalor.common.type.ServerRuntimeInfo;

import java.io.IOException;

/**
 * The runtime's information and its licence tracking.
 */
public interface ServerInfoManagement {

    ServerRuntimeInfo getServerInfo() throws IOException;

    String getLicenseTrackerAsCSV();
}
