package com.ralsalor.integration.services.api;

import com.ralsalor.common.status.Status;
import com.ralsalor.integration.model.Adapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Deploys adapter archives, keeps them in the database for the cluster and deploys them again
 * from there.
 */
public interface DeployService {

	/**
	 * Problems that do not stop the deployment are added to the status.
	 */
	void deployAdapter(File adapterFile, Status status, String adapterFolderPath) throws IOException;

	void deleteAdapter(String adapterName);

	/**
	 * The archive as deployed, or null when no adapter of that name is deployed.
	 */
	InputStream getAdapterArchive(String adapterName) throws FileNotFoundException;

	/**
	 * Deploys, in one transaction, the adapters that the database holds and this server lacks or
	 * holds in another version, and returns them.
	 */
	List<Adapter> syncAdaptersFromDBTransaction();
}
