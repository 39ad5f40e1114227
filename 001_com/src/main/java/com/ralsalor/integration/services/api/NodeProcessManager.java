package com.ralsalor.integration.services.api;

import java.io.File;
import java.io.IOException;

import javax.naming.NamingException;

/**
 * Provides methods to manage Node.js runtime processes.
 */
public interface NodeProcessManager {

	/**
	 * Bean identifier for the Node.js process manager.
	 */
	public static final String BEAN_ID = "nodeProcessManager";
	
	/**
	 * JNDI names from which the Node.js settings are read: integration URL, executable, work area
	 * and port bounds.
	 */
	public static final String NODE_INTEGRATION_URL_JNDI_NAME = "node/integrationUrl";
	public static final String NODE_EXECUTABLE_JNDI_NAME = "node/executable";
	public static final String NODE_WORKAREA_JNDI_NAME = "node/workarea";
	/**
	 * The minimum and maximum entries give the two ends of the port setting. startNodeProcess
	 * returns the port actually used.
	 */
	public static final String NODE_MIN_PORT_JNDI_NAME = "node/minPort";
	public static final String NODE_MAX_PORT_JNDI_NAME = "node/maxPort";
	
	/**
	 * Starts a Node.js runtime process for a given application
	 * @param applicationName Application name
	 * @param workArea Application work area (folder).
	 * @param numOfWorkers a number of worker threads in node cluster
	 * @return The port on which the Node.js server process is listening
	 * @throws NamingException 
	 * @throws IOException 
	 */
	int startNodeProcess(String applicationName, File workArea, int numOfWorkers) throws IOException, NamingException;
	
	/**
	 * Starts a Node.js runtime process for a given application
	 * @param applicationName Application name
	 * @param compressedWorkAreaBinaries Compressed application work area (folder).
	 * @param numOfWorkers a number of worker threads in node cluster
	 * @return The port on which the Node.js server process is listening
	 * @throws NamingException 
	 * @throws IOException 
	 */
	int startNodeProcess(String applicationName, byte[] compressedWorkAreaBinaries, int numOfWorkers) throws IOException, NamingException;
	
	/**
	 * Stops a running Node.js runtime process
	 * @param applicationName Application name of the process to stop
	 */
	void stopNodeProcess(String applicationName);
}
