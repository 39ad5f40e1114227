package com.ralsalor.adapters.sap;

import com.sap.mw.jco.JCO.Client;

/**
 * The connection of an SAP adapter's call: the JCo client and the connection manager that opened it.
 */
public class SapConnectionWrapper {

	private final Client client;
	private final SapConnectionManager connectionManager;

	public SapConnectionWrapper(Client client, SapConnectionManager connectionManager) {
		this.client = client;
		this.connectionManager = connectionManager;
	}

	public Client getClient() {
		return client;
	}

	public SapConnectionManager getConnectionManager() {
		return connectionManager;
	}
}
