/*
 * Base class for an adapter's backend connections, shared by reference count per request id.
 * openConnection opens a connection through the subclass the first time an id is seen and
 * otherwise counts one more user. closeConnection counts a user down and only closes and forgets
 * the connection when the last user leaves. Subclasses supply the open and close operations and
 * the connectivity entries that toString and the adapter's JSON summary show. A cached thread pool
 * is created lazily for callers of getExecutor.
 */
package com.ralsalor.integration.model;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ConnectionManager {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(ConnectionManager.class, RalsalorLogger.MessagesBundles.CORE);
	/**
	 * Holds one wrapper per request id from the first openConnection until the matching last
	 * closeConnection.
	 */
	private Map<Long, ConnectionWrapper> connections = new ConcurrentHashMap<Long, ConnectionWrapper>();
	protected String adapterName;
	private ExecutorService executor;
	
	protected static final String CONNECTION_MANAGER_TYPE_STR = "Type:";

	public void setAdapterName(String adapterName){
		this.adapterName = adapterName;
	}
	public String getAdapterName(){
		return this.adapterName;
	}
	
	/**
	 * Counts the users sharing one connection; it starts at 1 because the opening call is its
	 * first user.
	 */
	private static class ConnectionWrapper {
		Object connection;
		int numberOfConnectionUsers;

		ConnectionWrapper(Object connection) {
			this.connection = connection;
			numberOfConnectionUsers = 1;
		}

		void addConnectionUser() {
			numberOfConnectionUsers++;
		}

		void removeConnectionUser() {
			numberOfConnectionUsers--;
		}

		int getNumberOfConnectionUsers() {
			return numberOfConnectionUsers;
		}

		Object getConnection() {
			return connection;
		}
	}

	/**
	 * Accepts the value and ignores it.
	 */
	public void setMaxConcurrentRequestsPerNode(int maxConcurrentRequestsPerNode) {
	}

	/** Runs the invocations whose connection is not the calling thread's own, each on a pooled thread. */
	public synchronized ExecutorService getExecutor() {
		// Because the method is synchronized, concurrent first calls still create only one pool.
		if (executor == null) {
			executor = Executors.newCachedThreadPool();
		}
		return executor;
	}

	/**
	 * Calls must be balanced with closeConnection: opening id 7 twice and closing it twice moves
	 * the count from 1 to 2, then back to 1, and only the second close releases the connection.
	 */
	public void openConnection(Long requestId, boolean connectAsActiveUser) {
		ConnectionWrapper connectionWrapper = connections.get(requestId);
		if (connectionWrapper == null) {
			logger.debug("openConnection", "OPENING connection for request id " + requestId);
			Object connection = openConnection(connectAsActiveUser);
			connectionWrapper = new ConnectionWrapper(connection);
			connections.put(requestId, connectionWrapper);
		} else /* connection wrapper already exists for the given request id */{
			logger.debug("openConnection", "ADDING connection user for " + requestId);
			connectionWrapper.addConnectionUser();
			logger.debug("openConnection", "there are now " + connectionWrapper.getNumberOfConnectionUsers()
					+ " connection users for request id " + requestId);
		}
	}

	/**
	 * Needs a matching earlier openConnection; with no entry for the id the wrapper is null and
	 * the call throws NullPointerException. The entry is removed in a finally block, so it is
	 * forgotten even if the subclass close throws.
	 */
	public void closeConnection(Long requestId, boolean connectAsActiveUser) {

		ConnectionWrapper connectionWrapper = connections.get(requestId);
		if (connectionWrapper.getNumberOfConnectionUsers() == 1) {
			logger.debug("closeConnection", "CLOSING connection for request id " + requestId);
			try {
				this.closeConnection(connectionWrapper.getConnection(), connectAsActiveUser);
			} finally {
				this.connections.remove(requestId);
			}
		} else {
			logger.debug("closeConnection", "REMOVING connection user for " + requestId);
			connectionWrapper.removeConnectionUser();
			logger.debug("closeConnection", "there are now " + connectionWrapper.getNumberOfConnectionUsers()
					+ " connection users for request id " + requestId);
		}
	}

	/**
	 * Like closeConnection, this needs an open entry for the id; otherwise it throws
	 * NullPointerException.
	 */
	public Object getOpenConnection(Long requestId) {
		return connections.get(requestId).getConnection();
	}

	/**
	 * Subclass hook called only for the first user of a request id.
	 */
	protected abstract Object openConnection(boolean connectAsActiveUser);

	/**
	 * Subclass hook called only when the last user of a request id closes.
	 */
	protected abstract void closeConnection(Object connection, boolean connectAsActiveUser);

	public void destroy() {

	}

	@Override
	public String toString() {
		// Writes each entry as key:value, so a key "url" with value "x" gives "Connection manager
		// ( url:x )". additionalData is left out.
		StringBuilder res = new StringBuilder("Connection manager ( ");
		for (ConnectivityEntry entry : getConnectivityDetails()) {
			res.append(entry.key).append(":").append(entry.value).append(" ");
		}
		res.append(")");
		return res.toString();
	}

	/*
	 * API to ensure different adapter types provide uniform API to get endpoints and additional data.
	 * Additional data is optional and is used to provide information
	 * that explains the endpoints and/or the nature of the adapter implementation class.
	 */
	public abstract List<ConnectivityEntry> getConnectivityDetails();

	/**
	 * One endpoint description. The two-argument constructor leaves additionalData null.
	 */
	public static class ConnectivityEntry
	{
		private String key;
		private String value;
		private String additionalData;

		public ConnectivityEntry(String key, String value)
		{
		   this(key,value,null);
		}

		public ConnectivityEntry(String key, String value, String additionalData)
		{
			this.key = key;
			this.value = value;
			this.additionalData = additionalData;
		}

		public String getKey()
		{
			return key;
		}

		public String getValue()
		{
			return value;
		}

		public String getAdditionalData()
		{
			return additionalData;
		}


	}
}
