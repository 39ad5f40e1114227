/*
 * Holds this node's server, node and cell information, fetched once at construction from the MBean
 * connector factory. If that lookup throws, the error is logged only at debug level and fixed
 * placeholder values are used.
 */
package com.ralsalor.core.jmx;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.NodeInformation;
import com.ralsalor.common.util.jmx.MBeanConnectorFactory;

public class NodeInfoBean {
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(NodeInfoBean.class, RalsalorLogger.MessagesBundles.CORE);
	
	public static final String BEAN_ID = "nodeInfo";
	private NodeInformation nodeInformation;

	public NodeInfoBean() {
		try {
			this.nodeInformation = MBeanConnectorFactory.getNodeInformation();
		} catch (Exception e) {
			logger.debug(e, "NodeInfoBean", e.getLocalizedMessage());
			this.nodeInformation = new NodeInformation("testServer", "testNode", "testCell");
		}
	}

	public NodeInformation getNodeInformation() {
		return this.nodeInformation;
	}
}
