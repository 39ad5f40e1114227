/*
 * Deploys an adapter at commit time and undoes it on rollback by stopping its node process and
 * deleting its folder.
 */
package com.ralsalor.twopc.runtime;

import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.integration.mapping.Extractor;
import com.ralsalor.integration.model.Adapter;
import com.ralsalor.integration.services.api.AdapterManager;
import com.ralsalor.integration.services.api.NodeProcessManager;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class AdapterDeployAction extends AbstractAdapterAction {

	private final Adapter adapter;
	private final Extractor extractor;

	/**
	 * Throws if the extractor class cannot be instantiated, so that failure surfaces while the
	 * action is built, before commit or rollback.
	 */
	public AdapterDeployAction(AdapterManager adapterManager, NodeProcessManager nodeProcessManager, Adapter adapter) throws Exception {
		super(adapterManager, nodeProcessManager);
		
		this.adapter = adapter;
		//The extractor is instantiated up front, before the commit/rollback phase.
		Class<Extractor> extractorClass = adapter.getExtractorClass();
		if(extractorClass != null){
			this.extractor = extractorClass.newInstance();
		} else {
			// With no extractor class, commit passes a null extractor to the adapter manager.
			this.extractor = null;
		}
	}

	@Override
	public StatusMessage commit() {
		try {
			// Exceptions from deployment are turned into an error status rather than thrown.
			adapterManager.deployAdapter(adapter, extractor);
			return StatusMessage.createInfoMessage("Operation to deploy adapter " + adapter.getName() + " was commited");
		} catch (Exception e) {
			return StatusMessage.createErrorMessage("Operation to deploy adapter '" + adapter.getName() + "' failed." , e);
		}
	}

	@Override
	public StatusMessage rollback() {
		try {
			if(nodeProcessManager != null){
				nodeProcessManager.stopNodeProcess(adapter.getName());
			}
			// deleteQuietly ignores a missing folder and does not throw on delete failure, so only
			// the stop call can reach the error branch.
			FileUtils.deleteQuietly(new File(adapter.getAdapterFolderPath()));
			return StatusMessage.createInfoMessage("Operation to deploy adapter " + adapter.getName() + " was rollbacked");
		} catch (Exception e) {
			return StatusMessage.createErrorMessage("Operation to rollback deploy adapter '" + adapter.getName() + "' failed" , e);
		}
	}
}
