/*
 * Stand-in for the SAP Java connector (no SAP system or connector library can be had here). Client pools,
 * clients and repositories are kept in memory; every function name is known to a repository, and executing a
 * function on a connected client answers with its import parameters copied to its export parameters, so that
 * a call runs through the adapter's code end to end.
 */
package com.sap.mw.jco;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps client pools, clients and function descriptions in this JVM only. Unlike the SAP
 * connector, which sends a call to the remote system, execute fills a function's export parameters
 * with a copy of its import parameters.
 */
public class JCO {

	private static final PoolManager poolManager = new PoolManager();

	public static PoolManager getClientPoolManager() {
		return poolManager;
	}

	public static synchronized void addClientPool(String name, int maxConnections, Properties properties) {
		poolManager.pools.put(name, new Pool(maxConnections, properties));
	}

	public static Client getClient(String poolName) {
		Pool pool = poolManager.getPool(poolName);
		if (pool == null) {
			throw new Exception("JCO_ERROR_RESOURCE", "No client pool " + poolName);
		}
		// Each call builds and connects a new client instead of reusing a pooled connection, and
		// releaseClient only disconnects it rather than returning it to a pool.
		Client client = new Client(pool.properties);
		client.connect();
		return client;
	}

	public static void releaseClient(Client client) {
		client.disconnect();
	}

	public static Client createClient(Properties properties) {
		return new Client(properties);
	}

	public static class PoolManager {
		private final Map<String, Pool> pools = new HashMap<String, Pool>();

		public synchronized Pool getPool(String name) {
			return pools.get(name);
		}
	}

	public static class Pool {
		private final Properties properties;

		/**
		 * maxConnections is dropped and only the properties are kept, so, unlike the SAP
		 * connector, no limit is set on the clients taken from a pool.
		 */
		Pool(int maxConnections, Properties properties) {
			this.properties = properties;
		}
	}

	public static class Exception extends RuntimeException {
		private static final long serialVersionUID = 1L;
		private final String key;

		public Exception(String key, String message) {
			super(message);
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}

	public static class Client {
		private final Properties properties;
		private boolean connected;

		Client(Properties properties) {
			this.properties = properties;
		}

		public void connect() {
			if (properties.getProperty("jco.client.user") == null) {
				throw new Exception("RFC_ERROR_LOGON_FAILURE", "No user");
			}
			connected = true;
		}

		public void disconnect() {
			connected = false;
		}

		public void execute(Function function) {
			if (!connected) {
				throw new Exception("RFC_ERROR_COMMUNICATION", "The client is not connected");
			}
			function.exports.copyFrom(function.imports);
		}
	}

	public static class Repository {
		public Repository(String name, String poolName) {
		}

		public IFunctionTemplate getFunctionTemplate(final String name) {
			return new IFunctionTemplate() {
				public Function getFunction() {
					return new Function(name);
				}
			};
		}
	}

	public static class Function {
		private final String name;
		private final ParameterList imports = new ParameterList();
		private final ParameterList exports = new ParameterList();

		Function(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public ParameterList getImportParameterList() {
			return imports;
		}

		public ParameterList getExportParameterList() {
			return exports;
		}
	}

	/** Named fields with a type each, in the order they were set. */
	public static class Record implements IMetaData {
		private final List<String> names = new ArrayList<String>();
		private final List<Integer> types = new ArrayList<Integer>();
		private final List<Object> values = new ArrayList<Object>();

		private void set(String name, int type, Object value) {
			int i = names.indexOf(name);
			if (i < 0) {
				names.add(name);
				types.add(type);
				values.add(value);
			} else {
				types.set(i, type);
				values.set(i, value);
			}
		}

		void copyFrom(Record other) {
			for (int i = 0; i < other.names.size(); i++) {
				Object value = other.values.get(i);
				if (value instanceof Structure) {
					Structure copy = new Structure();
					copy.copyFrom((Structure) value);
					value = copy;
				}
				set(other.names.get(i), other.types.get(i), value);
			}
		}

		public void setValue(String value, String name) {
			set(name, TYPE_STRING, value);
		}

		public Structure getStructure(String name) {
			int i = names.indexOf(name);
			if (i < 0) {
				set(name, TYPE_STRUCTURE, new Structure());
				i = names.size() - 1;
			}
			return (Structure) values.get(i);
		}

		public Structure getStructure(int index) {
			return (Structure) values.get(index);
		}

		public Table getTable(int index) {
			return (Table) values.get(index);
		}

		public Object getValue(String name) {
			int i = names.indexOf(name);
			return i < 0 ? null : values.get(i);
		}

		public String getString(int index) {
			Object value = values.get(index);
			return value == null ? null : value.toString();
		}

		public Field getField(int index) {
			return new Field(values.get(index));
		}

		public IMetaData getMetaData() {
			return this;
		}

		public int getFieldCount() {
			return names.size();
		}

		public int getType(int index) {
			return types.get(index);
		}

		public String getName(int index) {
			return names.get(index);
		}
	}

	public static class ParameterList extends Record {
	}

	public static class Structure extends Record {
	}

	/** Rows of the same fields, read through a cursor. */
	public static class Table {
		private final List<Structure> rows = new ArrayList<Structure>();
		private int row;

		public int getNumRows() {
			return rows.size();
		}

		public void firstRow() {
			row = 0;
		}

		public boolean nextRow() {
			return ++row < rows.size();
		}

		public IMetaData getMetaData() {
			return rows.get(row);
		}

		public Field getField(int index) {
			return rows.get(row).getField(index);
		}
	}

	public static class Field {
		private final Object value;

		Field(Object value) {
			this.value = value;
		}

		public String getString() {
			return value == null ? null : value.toString();
		}

		public Date getDate() {
			return value instanceof Date ? (Date) value : null;
		}

		public Date getTime() {
			return getDate();
		}

		public Structure getStructure() {
			return (Structure) value;
		}
	}
}
