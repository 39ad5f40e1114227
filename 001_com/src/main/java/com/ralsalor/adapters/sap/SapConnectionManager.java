/*
 * Holds the JCo client settings of one SAP adapter and opens, closes and uses connections for it.
 * openConnection does one of two things. It either borrows a pooled technical client that
 * SapConnector keeps under the inherited adapterName, or it builds a client from the current
 * user's realm identity and connects it. Either client is wrapped in a SapConnectionWrapper tied
 * to this manager. closeConnection must receive the same connectAsActiveUser flag that was used to
 * open, because that flag alone decides between returning the client to the pool and disconnecting
 * it.
 */
package com.ralsalor.adapters.sap;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.JCO.Client;
import com.sap.mw.jco.JCO.Function;
import com.sap.mw.jco.JCO.Structure;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.integration.model.ConnectionManager;
import com.ralsalor.server.auth.api.UserIdentity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class SapConnectionManager extends ConnectionManager {
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(
            SapConnectionManager.class, RalsalorLogger.MessagesBundles.CORE);
	
	private static final String PROP_KEY_PASSWORD = "jco.client.passwd";
	private static final String PROP_KEY_CLIENT = "jco.client.client";
	private static final String PROP_KEY_HOST_NAME = "jco.client.ashost";
	private static final String PROP_KEY_SYSTEM_NUMBER = "jco.client.sysnr";
	private static final String PROP_KEY_USER_NAME = "jco.client.user";
	private static final String PROP_KEY_MAX_CONNECTIONS = "ralsalor.sap.connectionPool.maxConnections";

	/**
	 * Filled once in the constructor and handed to SapConnector to build the pool and the user
	 * clients. Properties rejects null values, so a null constructor argument throws
	 * NullPointerException.
	 */
	private Properties properties = new Properties();

	public SapConnectionManager(String host, String client, String user, String password, String sysnr, String maxConnections){
		super();
		properties.put(PROP_KEY_HOST_NAME, host);
		properties.put(PROP_KEY_CLIENT, client);
		properties.put(PROP_KEY_USER_NAME, user);
		properties.put(PROP_KEY_PASSWORD, password);
		properties.put(PROP_KEY_SYSTEM_NUMBER, sysnr);
		properties.put(PROP_KEY_MAX_CONNECTIONS, maxConnections); 
	}
	
	public Function createFunction(String name) {
		// The repository comes from this adapter's pool, which is created on first use. Names are
		// upper-cased before lookup, so lower-case and upper-case spellings find the same
		// template.
		IFunctionTemplate ft = SapConnector.getRepository(this.adapterName,properties).getFunctionTemplate(name.toUpperCase());
		if (ft == null) {
			throw new RuntimeException("BAPI '" + name + "' does not exist");
		}
		Function function = ft.getFunction();
		return function;
	}
	
	public void executeFunction(Function function, Client client) {
		client.execute(function);
	}
	
	/**
	 * Commits on the given client with WAIT set to Y, then reads the RETURN structure to decide
	 * the outcome.
	 */
	public void commitTransaction(Client client) {
		Function commitFunction = createFunction("BAPI_TRANSACTION_COMMIT"); //No I18N
		commitFunction.getImportParameterList().setValue("Y", "WAIT"); // No I18N
		executeFunction(commitFunction, client);
		Structure returnStruct = commitFunction.getExportParameterList().getStructure("RETURN"); //No I18N
		String msgType = (String) returnStruct.getValue("TYPE"); //No I18N
		String msgId = (String) returnStruct.getValue("ID"); //No I18N
		String msgNumber = (String) returnStruct.getValue("NUMBER"); //No I18N
		String msgtxt = (String) returnStruct.getValue("MESSAGE"); //No I18N
		if (Arrays.asList("A","E").contains(msgType)){ // No I18N
			throw new RuntimeException(msgId+":"+msgNumber+" "+msgtxt);  
		} else if (msgType.equals("W")) { // No I18N
			logger.warnNoExternalization("commitTransaction", msgId+":"+msgNumber+" "+msgtxt); // No I18N	
		} else if (msgType.equals("I")) { // No I18N	
			logger.infoNoExternalization("commitTransaction",msgId+":"+msgNumber+" "+msgtxt); // No I18N
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if ((obj == null) || (!(obj instanceof SapConnectionManager))) {
			return false;
		}
		SapConnectionManager that = (SapConnectionManager)obj;
		// Equality and hashCode both use only adapterName, so two managers for the same adapter
		// compare equal even when their properties differ.
		Object[] thatState = new Object[] {that.adapterName};
		Object[] thisState = new Object[] {this.adapterName};
		return Arrays.equals(thisState, thatState);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] {this.adapterName});
	}

	@Override
	public List<ConnectivityEntry> getConnectivityDetails() {
		List<ConnectivityEntry> connectivity = new ArrayList<ConnectivityEntry>();
		connectivity.add(new ConnectivityEntry("Type:", "Sap"));
		// getPropertiesAsString lists the adapter name, client, host, system number, user and pool
		// size, and leaves out the password.
		connectivity.add(new ConnectivityEntry("Properties:", getPropertiesAsString(properties)));
		
		return connectivity;
	}
	 
	@Override
	protected void closeConnection(Object connection, boolean connectAsActiveUser) {
		SapConnectionWrapper wrapper = (SapConnectionWrapper) connection;
		// Technical clients go back to the shared pool instead of being disconnected. User clients
		// are disconnected, since each open creates a new one.
		if (!connectAsActiveUser) {
			SapConnector.releaseTechnicalConnection(wrapper.getClient());
		} else {
			wrapper.getClient().disconnect();
		}
	}

	@Override
	protected Object openConnection(boolean connectAsActiveUser) {
		Client conn;
		if (!connectAsActiveUser) {
			conn = SapConnector.getTechnicalConnection(this.adapterName,properties);
		} else {
			// User clients take their login and password from the realm identity, with credentials
			// cast to String, and the language is passed as empty.
			UserIdentity identity = RssBrokerUtils.getUserRealmIdentity();
			String loginId = identity.name;
			String password = (String) identity.credentials;
			conn = SapConnector.createUserConnection(loginId, password, "", properties);
			conn.connect();
		}
		return new SapConnectionWrapper(conn,this);
	}

	public String getPropertiesAsString(Properties properties) {
		return "PropertyFile: \"" // No I18N
				+ this.adapterName + "\", Client Number : \"" // No I18N
				+ properties.getProperty(PROP_KEY_CLIENT) + "\", Host Name: \"" // No I18N
				+ properties.getProperty(PROP_KEY_HOST_NAME) + "\", System Number : \"" // No I18N
				+ properties.getProperty(PROP_KEY_SYSTEM_NUMBER) + "\", User Name : \"" // No I18N
				+ properties.getProperty(PROP_KEY_USER_NAME) + "\", Maximum Number of Connections : \"" // No I18N
				+ properties.getProperty(PROP_KEY_MAX_CONNECTIONS) + "\"";
	}
	
}
