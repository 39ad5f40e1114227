/*
 * Base for adapter transaction actions, holding the adapter and node process managers that
 * subclasses use; the shown subclasses check the node process manager for null before calling it.
 */
package com.ralsalor.twopc.runtime;

import com.ralsalor.integration.services.api.AdapterManager;
import com.ralsalor.integration.services.api.NodeProcessManager;

public abstract class AbstractAdapterAction implements ITransactionAction {
	
	protected final AdapterManager adapterManager;
	protected final NodeProcessManager nodeProcessManager;

	public AbstractAdapterAction(AdapterManager adapterManager, NodeProcessManager nodeProcessManager) {
		this.adapterManager = adapterManager;
		this.nodeProcessManager = nodeProcessManager;
	}
}
