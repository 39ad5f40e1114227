/*
 * Supplies a connection manager with no backend. Each getConnectionPolicy call ignores its policy
 * argument and returns a new NullConnectionManager. That manager's openConnection returns null,
 * its closeConnection does nothing, and its connectivity details are a single "Type:" / "NULL"
 * entry.
 */
package com.ralsalor.integration.processors;

import com.ralsalor.adapters.notp.schema.BackendConnectionPolicy;
import com.ralsalor.integration.model.ConnectionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class NullConnectionPolicyProcessor implements ConnectionPolicyProcessor {

	private static final Logger logger = Logger.getLogger(NullConnectionPolicyProcessor.class.getName());

	@Override
	public ConnectionManager getConnectionPolicy(BackendConnectionPolicy connectionPolicy) {
		return new NullConnectionManager();
	}

	private static class NullConnectionManager extends ConnectionManager {

		public NullConnectionManager() {
			logger.fine("Using NullConnectionManager");
		}

		@Override
		protected void closeConnection(Object connection, boolean connectAsActiveUser) {
		}

		@Override
		protected Object openConnection(boolean connectAsActiveUser) {
			logger.entering("NullConnectionManager", "openConnection");
			// Null is the connection object handed back to the caller, and closeConnection above
			// ignores whatever it receives.
			return null; 
		}

		@Override
		public List<ConnectivityEntry> getConnectivityDetails() {
			List<ConnectivityEntry> connectivity = new ArrayList<ConnectivityEntry>();
			connectivity.add(new ConnectivityEntry("Type:", "NULL"));
			return connectivity;
		}		

	}
}
