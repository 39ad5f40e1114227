/*
 * Immutable triple naming a server node, set once by the constructor and joined into a path by
 * toString.
 */
package com.ralsalor.common.type;

import java.beans.ConstructorProperties;

/**
 * Names the application server node that a runtime runs on: server, node and cell.
 */
public class NodeInformation {

    private final String serverName;
    private final String nodeName;
    private final String cellName;

    @ConstructorProperties({"serverName", "nodeName", "cellName"})
    public NodeInformation(String serverName, String nodeName, String cellName) {
        this.serverName = serverName;
        this.nodeName = nodeName;
        this.cellName = cellName;
    }

    public String getServerName() {
        return serverName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getCellName() {
        return cellName;
    }

    @Override
    public String toString() {
        // Joins from widest to narrowest, cell first and server last, so cell "c1", node "n1" and
        // server "s1" give "c1/n1/s1"; a null name appears as "null".
        return cellName + "/" + nodeName + "/" + serverName;
    }
}
