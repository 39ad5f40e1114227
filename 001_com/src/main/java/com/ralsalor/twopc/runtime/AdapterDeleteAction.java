/*
 * Deletes an adapter at commit time and stops its node process when a node process manager is
 * present.
 */
package com.ralsalor.twopc.runtime;

import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.integration.services.api.AdapterManager;
import com.ralsalor.integration.services.api.NodeProcessManager;

public class AdapterDeleteAction extends AbstractAdapterAction {
	
	//The name of the adapter to be deleted
	protected final String adapterName;
	
	public AdapterDeleteAction(AdapterManager adapterManager, NodeProcessManager nodeProcessManager, String adapterName) {
		super(adapterManager, nodeProcessManager);
		
		this.adapterName = adapterName;
	}

	@Override
	public StatusMessage commit() {
		
		try{
			adapterManager.deleteAdapter(adapterName);
			if(nodeProcessManager != null){
				nodeProcessManager.stopNodeProcess(adapterName);
			}
			return StatusMessage.createInfoMessage("Operation to delete adapter " + adapterName + " was commited");
		} catch (Exception e){
			return StatusMessage.createErrorMessage("Operation to delete adapter '" + adapterName + "' failed." , e);
		}
	}

	@Override
	public StatusMessage rollback() {
		return StatusMessage.createInfoMessage("Operation to delete adapter " + adapterName + " was rollbacked");
	}

}
